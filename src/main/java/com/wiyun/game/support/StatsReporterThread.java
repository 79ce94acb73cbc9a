/*
 * Background thread that sends one usage report as an HTTP GET and ignores the response. It
 * decodes the token with TokenCodec and builds a fresh HTTP client with timeouts from
 * StatsClient.timeoutMs and an optional proxy from AdSessionTracker. The query string carries the
 * user id, decoded report id, operator code, network type, OS name and version, brand and model.
 * Every exit path clears StatsClient.reportInFlight, which startReport set before starting the
 * thread; if it stayed set, no later report could ever start.
 */
package com.wiyun.game.support;

import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import com.wiyun.game.GameSession;
import com.wiyun.game.StringIds;
import com.wiyun.game.ViewHelper;
import com.wiyun.game.ad.DeviceInfo;

import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import java.net.URLEncoder;

final class StatsReporterThread extends Thread {
    private final String token;
    private final Context context;
    
    StatsReporterThread(String token, Context context) {
        this.token = token;
        this.context = context;
    }
    
    @Override
    public final void run() {
        // Background priority keeps the report from competing with foreground work.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        
        String reportId = TokenCodec.decodeToken(token);
        // A token that fails to decode sends no report. The flag must be cleared here because this
        // return comes before the try, so its finally block does not run.
        if (TextUtils.isEmpty(reportId)) {
            synchronized (StatsClient.class) {
                StatsClient.reportInFlight = false;
            }
            return;
        }
        
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        PlainSocketFactory factory = PlainSocketFactory.getSocketFactory();
        // Only plain http on port 80 is registered, so the server URL must use http.
        schemeRegistry.register(new Scheme("http", factory, 80));
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        HttpProtocolParams.setUseExpectContinue(params, false);
        // The same value bounds both connecting and each socket read; with the default of 10000 a
        // stalled phase ends after about ten seconds and the flag is released.
        HttpConnectionParams.setConnectionTimeout(params, StatsClient.timeoutMs);
        HttpConnectionParams.setSoTimeout(params, StatsClient.timeoutMs);
        ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schemeRegistry);
        DefaultHttpClient httpClient = new DefaultHttpClient(conMgr, params);
        
        // A proxy is used only when not on Wi-Fi, when AdSessionTracker says one is needed, and
        // when it supplies a host.
        if (!AdSessionTracker.isWifi() && AdSessionTracker.needsProxy()) {
            HttpHost proxy = AdSessionTracker.getProxyHost();
            if (proxy != null) {
                httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
            }
        }
        
        try {
            StringBuilder request = new StringBuilder();
            // The URL is the server URL plus was/r, then single-letter query keys starting with u;
            // most later fields are added with & only when they have a value.
            request.append(GameSession.getString(StringIds.serverUrl) + "was/r");
            request.append('?');

            request.append("u");
            request.append("=");
            request.append(GameSession.getUserId());

            // Append token
            if (reportId != null && reportId.length() > 0) {
                request.append("&");
                request.append("a");
                request.append("=");
                request.append(URLEncoder.encode(reportId, "UTF-8"));
            }
            
            String operator = DeviceInfo.getOperatorCode(context);
            if (operator != null && operator.length() > 0) {
                request.append("&");
                request.append("c");
                request.append("=");
                request.append(URLEncoder.encode(operator, "UTF-8"));
            }
            
            request.append("&");
            request.append("n");
            request.append("=");
            // The network type has no emptiness check and is always sent.
            request.append(DeviceInfo.getNetworkType(context));
            
            // Append OS name
            String os = GameSession.isEmulator() ? "Android Emulator" : "Android";
            if (os != null && os.length() > 0) {
                request.append("&");
                request.append("o");
                request.append("=");
                request.append(URLEncoder.encode(os, "UTF-8"));
            }

            // Append OS version
            String osver = Build.VERSION.RELEASE;
            if (osver != null && osver.length() > 0) {
                request.append("&");
                request.append("v");
                request.append("=");
                request.append(URLEncoder.encode(osver, "UTF-8"));
            }
            
            // Append device brand
            String brand = Build.BRAND;
            if (brand != null && brand.length() > 0) {
                request.append("&");
                request.append("b");
                request.append("=");
                request.append(URLEncoder.encode(brand, "UTF-8"));
            }
            
            // Append device model
            String model = Build.MODEL;
            if (model != null && model.length() > 0) {
                request.append("&");
                request.append("m");
                request.append("=");
                request.append(URLEncoder.encode(model, "UTF-8"));
            }
            
            // The finished URL goes through ViewHelper.processUrl before sending; the response is
            // neither read nor checked.
            HttpGet get = new HttpGet(ViewHelper.processUrl(request.toString()));
            httpClient.execute(get);
        } catch (Exception e) {
        } finally {
            // Failures from encoding or the network are swallowed above. Shutting down the
            // connection manager here frees the client's connections on every path before the flag
            // is released.
            httpClient.getConnectionManager().shutdown();
            synchronized (StatsClient.class) {
                StatsClient.reportInFlight = false;
            }
        }
    }
}
