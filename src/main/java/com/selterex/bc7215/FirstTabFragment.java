/*
 * Inflates the first tab's layout, keeps its four buttons and a text view showing the build's
 * version name, then calls the registered listener so the host can wire the buttons through the
 * getters. The listener must be set before onCreateView runs in order to be notified, and the
 * getters return null until then.
 */
package com.selterex.bc7215;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class FirstTabFragment extends Fragment {

    // 定义 Button 组件
    private Button buttonModeSwitch;
    private Button buttonReadMod;
    private Button buttonReadBusy;
    private Button buttonComplexSwitch;
    private TextView versionView;

    // 定义回调接口
    public interface OnViewCreatedListener {
        void onViewCreated();
    }

    // 保存外部传入的监听器
    private OnViewCreatedListener onViewCreatedListener;

    /**
     * The listener is called after every field is assigned, so the getters already return the
     * buttons when it runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 加载布局文件
        View view = inflater.inflate(R.layout.fragment_first_tab, container, false);

        // 初始化 Button 组件
        buttonModeSwitch = view.findViewById(R.id.button_mode_switch);
        buttonReadMod = view.findViewById(R.id.button_read_mod);
        buttonReadBusy = view.findViewById(R.id.button_read_busy);
        buttonComplexSwitch = view.findViewById(R.id.button_complex_switch);

        // 顯示版本文字
        versionView = view.findViewById(R.id.textView);
        versionView.setText("BC7215 Android Demo V" + BuildConfig.VERSION_NAME);

        // 視圖創建完成後觸發回調
        if (onViewCreatedListener != null) {
            onViewCreatedListener.onViewCreated();
        }

        return view;
    }

    public Button getButtonModeSwitch() {
        return buttonModeSwitch;
    }

    public Button getButtonReadMod() {
        return buttonReadMod;
    }

    public Button getButtonReadBusy() {
        return buttonReadBusy;
    }

    public Button getButtonComplexSwitch() {
        return buttonComplexSwitch;
    }

    /**
     * Replaces any earlier listener; passing null stops the notification.
     */
    public void setOnViewCreatedListener(OnViewCreatedListener listener) {
        this.onViewCreatedListener = listener;
    }
}
