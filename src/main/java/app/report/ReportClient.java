/*
 * Performs the JSON POSTs of send and AdReporter. post runs request on an RxJava io thread, posts
 * the parsed answer to the main looper, and maps its code field to a listener code. request sets
 * 10-second connect and read timeouts and writes the body as UTF-8. It reads the success or error
 * stream and returns failures as data instead of throwing.
 */
package app.report;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garrimex.base.oversea.YcResultListener;

import app.config2.ReportPayload;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends event batches to the report host. post is the one HTTP path of the SDK: it runs off the
 * main thread and hands the listener, on the main thread, a non-null JSONObject.
 */
public class ReportClient {
    public static String reportHost;
    public static String scheme;

    public static void send(ReportPayload payload, YcResultListener l) {
        post(scheme, reportHost, "/events", (JSONObject) JSON.toJSON(payload), l);
    }

    /**
     * SUCCESS when the answer's code is 0, else OTHER_ERROR with the answer, or with a code and
     * msg of the failure when no answer came.
     */
    public static void post(String scheme, String host, String path, JSONObject body, YcResultListener l) {
        // Each result gets a new Handler on the main looper so the listener runs on the main
        // thread. Comparing Integer 0 with equals turns a missing code (null) into OTHER_ERROR
        // instead of throwing.
        Observable.fromCallable(() -> request(scheme + "://" + host + path, body))
                .subscribeOn(Schedulers.io())
                .subscribe(result -> new Handler(Looper.getMainLooper()).post(() -> l.finish(
                        Integer.valueOf(0).equals(result.getInteger("code"))
                                ? YcResultListener.CodeEnum.SUCCESS
                                : YcResultListener.CodeEnum.OTHER_ERROR, result)));
    }

    public static JSONObject request(String url, JSONObject body) {
        JSONObject result;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and above carry their body on the error stream. getErrorStream can
            // return null, and the loop guard treats that as an empty body.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while (in != null && (read = in.read(buffer)) != -1) {
                text.write(buffer, 0, read);
            }
            // An empty body parses to null with fastjson, hence the empty-object fallback. A
            // non-JSON body throws and lands in the catch.
            result = JSON.parseObject(new String(text.toByteArray(), StandardCharsets.UTF_8));
            if (result == null) {
                result = new JSONObject();
            }
            // A non-200 status fills in code only when the body has none. A 503 with only a msg
            // becomes code 503 and OTHER_ERROR, while a 200 without code stays codeless and also
            // gives OTHER_ERROR.
            if (status != 200 && !result.containsKey("code")) {
                result.put("code", status);
            }
        } catch (Exception e) {
            // Connect, timeout, write and parse failures all end here as code -1, with the
            // exception text in msg.
            result = new JSONObject();
            result.put("code", -1);
            result.put("msg", String.valueOf(e));
        }
        return result;
    }
}
