/*
 * Checks a server for a newer app release and offers it to the user. execute runs the HTTP request
 * on a single background thread, then posts the response body to the main looper. There,
 * handleResult parses the JSON, compares versions with isNewVersionAvailable, and shows either an
 * update dialog or a toast. A network or HTTP failure becomes an error toast on the main thread.
 * The Context from the constructor is used by every UI step (toasts, AlertDialog.Builder,
 * startActivity), so it must be able to show dialogs and start activities.
 */
package com.selterex.bc7215;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class VersionChecker {

    private final OkHttpClient client = new OkHttpClient();
    private Context context;
    private String currentVersion;
    private Handler mainHandler;
    private ExecutorService executorService;

    // 构造方法接收当前版本号
    public VersionChecker(Context context, String currentVersion) {
        this.context = context;
        this.currentVersion = currentVersion;
        mainHandler = new Handler(Looper.getMainLooper());
        // A single-thread executor means repeated execute calls queue up and run one after another
        // rather than in parallel.
        executorService = Executors.newSingleThreadExecutor();
    }

    public void execute() {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Request request = new Request.Builder()
                            .url(System.getProperty("vendor.url", "https://vendor.example") + "/wp-json/bc7215_app/ver/latest/")
                            .build();

                    String result = null;
                    // try-with-resources closes the response. A non-2xx code is turned into an
                    // IOException so it reaches the same catch and error toast as network
                    // failures.
                    try (Response response = client.newCall(request).execute()) {
                        if (!response.isSuccessful()) {
                            throw new IOException("HTTP error code: " + response.code());
                        }
                        result = response.body().string();
                    }

                    // The anonymous Runnable can only capture effectively final locals, and result
                    // is assigned twice, so it is copied first.
                    final String finalResult = result;
                    // Toasts and dialogs must run on the main thread, so parsing and UI are handed
                    // to mainHandler.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handleResult(finalResult);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context,
                                    context.getString(R.string.ver_check_err),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    private void handleResult(String jsonResult) {
        if (jsonResult != null) {
            try {
                JSONObject json = new JSONObject(jsonResult);
                String status = json.getString("status");
                // Any status other than "success" is silently ignored. A missing key throws a
                // JSONException, which shows the err_ug_info toast instead.
                if (status.equals("success")) {
                    JSONObject data = json.getJSONObject("data");
                    String latestVersion = data.getString("version");
                    String releaseNotes = data.getString("releaseNotes");
                    final String downloadUrl = data.getString("downloadUrl");

                    // 使用传入的currentVersion进行比较
                    if (isNewVersionAvailable(currentVersion, latestVersion)) {
                        showUpdateDialog(latestVersion, releaseNotes, downloadUrl);
                    } else {
                        Toast.makeText(context, context.getString(R.string.already_latest), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, context.getString(R.string.err_ug_info), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // 比较版本号函数，返回true表示有新版本可用
    public static boolean isNewVersionAvailable(String currentVersion, String latestVersion) {
        try {
            // The dot is escaped because split takes a regex, where an unescaped dot matches any
            // character.
            String[] currentParts = currentVersion.split("\\.");
            String[] latestParts = latestVersion.split("\\.");

            // The shorter version is padded with zeros. For "1.2" against "1.2.1", index 2
            // compares 0 with 1 and returns true. Parts compare numerically, so "1.10" against
            // "1.9" returns false.
            int maxLength = Math.max(currentParts.length, latestParts.length);
            for (int i = 0; i < maxLength; i++) {
                int currentPart = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
                int latestPart = i < latestParts.length ? Integer.parseInt(latestParts[i]) : 0;

                if (latestPart > currentPart) {
                    return true;
                }
                if (latestPart < currentPart) {
                    return false;
                }
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return false;
    }

    // 弹出有新版本可用的提醒窗口
    private void showUpdateDialog(String latestVersion, String releaseNotes, final String downloadUrl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.new_ver_available));
        builder.setMessage(context.getString(R.string.latest_ver) + latestVersion + "\n\n" +
                context.getString(R.string.release_note) + "\n" + releaseNotes);
        builder.setPositiveButton(context.getString(R.string.download_now), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openBrowser(downloadUrl);
            }
        });
        builder.setNegativeButton(context.getString(R.string.download_later), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    // 打开浏览器访问下载链接
    private void openBrowser(String url) {
        // ACTION_VIEW lets the system pick an app, usually a browser, to handle the URL.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }
}
