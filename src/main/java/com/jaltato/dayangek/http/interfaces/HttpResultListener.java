package com.jaltato.dayangek.http.interfaces;

import com.jaltato.dayangek.bean.BoundDevice;
import com.jaltato.dayangek.bean.CarPosition;
import com.jaltato.dayangek.bean.ShopInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Results of the platform server's requests (HttpClient, SimInfoHelper). Every method is called
 * on the main thread; fail gets the server's message or a network error text.
 */
public interface HttpResultListener {

    /** A command to one device: success, a non-zero result code of the device, or failure. */
    interface HttpNetDeviceContorListener {
        void success();

        void successCode(int code);

        void fail(String reason);
    }

    /** The last known positions of the devices asked for. */
    interface HttpQueryCarLastPosition {
        void success(List<CarPosition> list);

        void fail(String error);
    }

    /** A remote control command reached the device. */
    interface HttpRemoteControlListener {
        void success();

        void fail(String msg);
    }

    /** The bindings found: of one device, or of one account. */
    interface HttpSearchDeviceListener {
        void success(List<BoundDevice> list);

        void fail(String reason);
    }

    /** Shop lists: success(1) when the lists were filled, success(0) when there is nothing. */
    interface HttpShoppingListener {
        void success(int count);

        void fail(String message);

        void successInfo(ShopInfo bean);

        void successList(ArrayList<Object> ls);
    }

    /** The SIM card of the bound device: success_Siminfo gets aDate, invDate and opState. */
    interface HttpSimInfoListener {
        void success_Siminfo(HashMap<String, Object> siminfo);

        void success_url(String url);

        void success(ArrayList<HashMap<String, Object>> list);

        void fail(String error);
    }
}
