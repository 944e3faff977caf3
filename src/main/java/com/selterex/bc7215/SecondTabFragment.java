/*
 * Inflates the second tab, keeps its convert button and wave-data field, and on request posts that
 * field's text over HTTP, reporting the outcome to the hosting MainActivity's callbacks. The
 * button is only exposed: the host wires what it does, and it must wait until the view exists
 * before fetching the button or calling the conversion.
 */
package com.selterex.bc7215;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Holds the IR wave data field and exposes its convert button for the host to wire up. The getter
 * returns null until onCreateView has run.
 */
public class SecondTabFragment extends Fragment {

    /**
     * One client per fragment, reused by every conversion call.
     */
    private final OkHttpClient client = new OkHttpClient();
    private Button buttonConvData;
    private EditText waveDataView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_second_tab, container, false);

        buttonConvData = view.findViewById(R.id.btn_cnvt_data);
        waveDataView = view.findViewById(R.id.myTextView);

        return view;
    }

    public Button getButtonConvData() {
        return buttonConvData;
    }

    /**
     * Posts the fragment's wave data to the vendor's conversion service on OkHttp's own thread and
     * hands the outcome to the MainActivity that holds the fragment: the body of a 2xx reply, the
     * HTTP status of any other, and -1 when no reply came.
     */
    public void BC7215Convert(SecondTabFragment fragment) {
        // Taken on the calling thread before the request goes out, because requireActivity throws
        // once the fragment is detached and the callbacks run later on another thread.
        MainActivity activity = (MainActivity) fragment.requireActivity();
        // The base address is read from vendor.url on every call, so a change takes effect on the
        // next conversion; the body is the given fragment's field text, sent as text/plain.
        Request request = new Request.Builder()
                .url(System.getProperty("vendor.url", "https://vendor.example") + "/wp-json/bc7215_app/convert/")
                .post(RequestBody.create(fragment.waveDataView.getText().toString(), MediaType.get("text/plain")))
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                activity.onConvertRequestError(-1);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The response is closed on every path, which frees its connection; on success the
                // whole body is read before that happens.
                try (Response r = response) {
                    if (r.isSuccessful()) {
                        activity.onConvertRequestComplete(r.code(), r.body().bytes());
                    } else {
                        activity.onConvertRequestError(r.code());
                    }
                }
            }
        });
    }
}
