/*
 * Network helpers. The connectivity checks go through ConnectivityManager, the two builders embed
 * an upload result's URL, hash and time into img or audio markup, and a blocking HTTP GET returns
 * the response body as one string. The methods share no state.
 */
package com.zendeza.cloud.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zendeza.cloud.model.QiNiuResultEntity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetUtils {

    /** 如果要访问网络，首先判断是否可用的网络 */
    public static boolean isNetworkAvailable(Context context)
    {
        /** 从系统服务中获取网络管理器 */
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns true as soon as any network reports CONNECTED, whatever its type; it returns
        // false when the manager or the list is null or when nothing is connected.
        if (null != manager)
        {
            /** 获取当前网络状态信息 */
            NetworkInfo[] infos = manager.getAllNetworkInfo();
            if (null != infos)
            {
                /** 遍历，判断当前网络是否是连接状态 */
                for (int i = 0; i < infos.length; i++)
                {
                    if (infos[i].getState() == NetworkInfo.State.CONNECTED)
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public static NetworkInfo getNetworkInfo(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, and isConnectedWifi
        // checks for that.
        return cm.getActiveNetworkInfo();
    }

    public static boolean isConnectedWifi(Context context)
    {
        NetworkInfo info = getNetworkInfo(context);
        // The active network must be connected and of Wi-Fi type, so a connected mobile network
        // gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static String photoHtmlModel(QiNiuResultEntity resultEntity)
    {
        String model = "";

            model +="<span><i><img src=\""+resultEntity.getUrl()+"\" alt=\"\" class=\"message-img\"></i><em></em></span>\n";
        return model;
    }

    public static String recordHtmlModel(QiNiuResultEntity resultEntity) {

        String model = "";

            // The hash serves both as data-voice and as the audio element's id; the time is shown
            // before an "s" suffix, so a time of 5 renders as 5s.
            model += "<div class=\"exercise-voice-container message-voice-container click-span audio\" data-voice=\"" + resultEntity.getHash() +
                    "\">    <audio src=\"" + resultEntity.getUrl() + "\" id=\"" + resultEntity.getHash() + "\" preload=\"auto\"></audio>    <div class=\"exercise-voice\"><span class=\"icon-voice\"></span></div>    <span class=\"exercise-voice-second\"><span class=\"second-text\">" + resultEntity.getTime() + "</span>s</span></div><div class=\"clear\"></div>";

        return model;
    }
    /**
     * @param urlStr  Get请求方式的网址
     */
    public static String getJsonStrFromGetUrl(String urlStr){

        URL url = null;
        HttpURLConnection conn = null;
        InputStream in = null;
        InputStreamReader ir = null;
        BufferedReader br = null;
        String jsonStr = "";
        try {
            url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // Only status 200 reads the body; any other status, including other 2xx codes, yields
            // an empty string, and any exception is printed and also gives an empty string.
            if(conn.getResponseCode() == 200){
                in = new BufferedInputStream(conn.getInputStream());
                ir = new InputStreamReader(in);
                br = new BufferedReader(ir);
                StringBuffer sb = new StringBuffer();
                String line = "";
                // readLine drops line terminators, so a multi-line body comes back joined with no
                // newlines, and a body of "{" then "}" becomes "{}".
                while((line = br.readLine()) != null){
                    sb.append(line);
                }
                jsonStr = sb.toString();
            }else{
                jsonStr = "";
            }

        } catch (Exception e) {
            e.printStackTrace();
            jsonStr = "";
        } finally{
            // Each wrapper layer is closed on its own and close errors are ignored, so a failure
            // on one still lets the others run.
            if(in != null){
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if(ir != null){
                try {
                    ir.close();
                } catch (IOException e) {
                }
            }
            if(br != null){
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
        return jsonStr;
    }

}
