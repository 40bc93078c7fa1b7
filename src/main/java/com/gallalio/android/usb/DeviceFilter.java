package com.gallalio.android.usb;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * One usb-device entry of a device filter resource. An id missing from the entry matches any
 * device.
 */
public final class DeviceFilter {

    private final int mVendorId;
    private final int mProductId;

    public DeviceFilter(final int vendorId, final int productId) {
        mVendorId = vendorId;
        mProductId = productId;
    }

    /**
     * Reads every &lt;usb-device vendor-id="..." product-id="..."/&gt; of the xml resource. A
     * resource that cannot be read gives the entries read so far.
     */
    public static List<DeviceFilter> getDeviceFilters(final Context context, final int xmlId) {
        final List<DeviceFilter> filters = new ArrayList<DeviceFilter>();
        final XmlResourceParser parser = context.getResources().getXml(xmlId);
        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())) {
                    filters.add(new DeviceFilter(readId(parser, "vendor-id"), readId(parser, "product-id")));
                }
                eventType = parser.next();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            parser.close();
        }
        return filters;
    }

    private static int readId(final XmlResourceParser parser, final String name) {
        final String value = parser.getAttributeValue(null, name);
        return value != null ? Integer.decode(value) : -1;
    }

    public boolean matches(final UsbDevice device) {
        return (mVendorId == -1 || mVendorId == device.getVendorId())
                && (mProductId == -1 || mProductId == device.getProductId());
    }
}
