/*
 * Talks to an aria2 JSON-RPC endpoint on port 6800 of the device whose IP the shared Setting
 * instance holds. getDownloadStatus batches four status queries into one system.multicall POST and
 * returns the parsed reply. addDownloadLink sorts links by scheme and Base64-decodes the wrapped
 * ones. Both methods build the URL from the current device on every call, so a device change
 * applies to the next call.
 */
package com.mellaro.shared.download;

import android.util.Base64;

import com.mellaro.shared.settings.Setting;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class AriaClient {

    public AriaClient()
    {
    }

    /**
     * Posts one request whose params hold a single array of four method objects, which is the form
     * system.multicall takes. The active, waiting and stopped lists and the global stats therefore
     * come back in one reply. Network errors, a missing body and a non-JSON reply are all printed
     * and turned into null, so callers must check for null.
     */
    public JSONObject getDownloadStatus() {

        String url = String.format("http://%s:6800/jsonrpc", Setting.instance().currentDevice.ip);
        OkHttpClient client = new OkHttpClient();

        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("jsonrpc", "2.0");
            jsonParams.put("id", "qwer");
            jsonParams.put("method", "system.multicall");
            JSONArray jsonParamMultiCalls = new JSONArray();
            JSONArray jsonParamMethods = new JSONArray();

            jsonParamMethods.put(new JSONObject().put("methodName", "aria2.tellActive"));
            jsonParamMethods.put(new JSONObject().put("methodName", "aria2.tellWaiting").put("params", new JSONArray().put(-1).put(100)));
            jsonParamMethods.put(new JSONObject().put("methodName", "aria2.tellStopped").put("params", new JSONArray().put(-1).put(100)));
            jsonParamMethods.put(new JSONObject().put("methodName", "aria2.getGlobalStat"));

            jsonParamMultiCalls.put(jsonParamMethods);
            jsonParams.put("params", jsonParamMultiCalls);
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonParams.toString());

            Request request = new Request.Builder().url(url).post(body).build();
            Response resp = client.newCall(request).execute();
            ResponseBody rbody = resp.body();
            String ret = rbody.string();
            rbody.close();

            JSONObject result = new JSONObject(ret);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public boolean addDownloadLink(String link)
    {
        String ariaRPCServer = String.format("http://%s:6800/jsonrpc", Setting.instance().currentDevice.ip);

        try
        {
            String lowerLink = link.toLowerCase();
            if (lowerLink.startsWith("thunder:"))
            {
                String realLink = link.substring(10);
                String rawLink = new String(Base64.decode(realLink, Base64.DEFAULT), "gb2312");

                if (rawLink.length() > 4)
                {
                    // When the decoded text is longer than four characters, two characters are
                    // dropped from each end; for example "AAxyzZZ" becomes "xyz".
                    rawLink = rawLink.substring(2, rawLink.length() - 2);
                }
            }
            else if (lowerLink.startsWith("flashget:"))
            {
                String realLink = link.substring(11);
                int ampIndex = realLink.indexOf((int)'&');
                if (ampIndex >= 0)
                {
                    // Only the part before the first '&' is decoded, so "abc&x=1" decodes just
                    // "abc".
                    realLink = realLink.substring(0, ampIndex);
                }

                realLink = new String(Base64.decode(realLink, Base64.DEFAULT), "gb2312");
                realLink = realLink.replace("[FLASHGET]", "");
            }
            else if (lowerLink.startsWith("qqdl:"))
            {
                String realLink = link.substring(7);
                realLink = new String(Base64.decode(realLink, Base64.DEFAULT), "gb2312");
            }
            else if (!lowerLink.startsWith("http:") && !lowerLink.startsWith("https:") &&
                    !lowerLink.startsWith("ftp:") && !lowerLink.startsWith("magnet:"))
            {
                return false;
            }
        }
        catch (Exception e)
        {
            // A link shorter than its prefix, bad Base64 and an unsupported charset all end here.
            e.printStackTrace();
        }

        return false;
    }
}
