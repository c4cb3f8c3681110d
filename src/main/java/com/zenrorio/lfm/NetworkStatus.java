package com.zenrorio.lfm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * No method throws to its caller. Errors are logged, and failures in that logging are swallowed.
 * The fallback differs per method: isOnline answers true, isWifi and isVpnActive answer false,
 * getNetType "?" and netInfoTag "".
 */
public class NetworkStatus{
/**
 * Возвращает текущий тип сети одной короткой строкой для log:<br/>
 * w=wifi, m=другая сеть, off=нет сети, ?=не удалось определить.
 */
static public String getNetType(Context context) {
    if (context==null) return "?";
    try {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm==null) return "?";
        Network net = cm.getActiveNetwork();
        if (net==null) return "off";
        NetworkCapabilities cap = cm.getNetworkCapabilities(net);
        if (cap==null) return "?";
        if (cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "w";
        return "m";
    } catch (Exception e) { try { Diagnostics.w("GovernorCalledFallDoiggiSomewhat.getNetType: "+e.getClass().getSimpleName()); } catch(Exception t){} }
    return "?";
}

/**
 * online - есть подключение к интернету?<br/>
 * Нет активной сети - false; иначе онлайн, если есть NET_CAPABILITY_INTERNET.
 * Если не удалось определить - возвращаем true
 * (не сыпем offline когда не уверены в противном).
 */
static public boolean isOnline(Context context) {
    // A null context counts as unknown and therefore online.
    if (context==null) return true;
    try {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm==null) return true;
        Network net = cm.getActiveNetwork();
        // No active network and a missing internet capability are the only offline answers.
        if (net==null) return false;
        NetworkCapabilities cap = cm.getNetworkCapabilities(net);
        if (cap==null) return true;
        return cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    } catch (Exception e) { try { Diagnostics.w("GovernorCalledFallDoiggiSomewhat.isOnline: "+e.getClass().getSimpleName()); } catch(Exception t){} }
    return true;
}

/**
 * vpn - есть сеть VPN?<br/>
 * Проверяет все сети на отсутствие NET_CAPABILITY_NOT_VPN.
 * Возвращает false при ошибке (не уверены - не сыпем предупреждение).
 */
static public boolean isVpnActive(Context context){
    if (context==null) return false;
    try{
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm==null) return false;
        Network[] all = cm.getAllNetworks();
        // Any network, not only the active one, that lacks NOT_VPN makes this true.
        if (all != null) for (Network n : all) {
            NetworkCapabilities c = cm.getNetworkCapabilities(n);
            if (c!=null && !c.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) return true;
        }
    }catch(Exception e){try{Diagnostics.w("GovernorCalledFallDoiggiSomewhat.isVpnActive: "+e.getClass().getSimpleName());}catch(Exception t){}}
    return false;
}

/**
 * wifi - активная сеть идёт через wifi?<br/>
 * Быстрая проверка без сетевого запроса.
 */
static public boolean isWifi(Context ctx){
    if(ctx==null)return false;
    try{
        ConnectivityManager cm=(ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(cm==null)return false;
        Network net=cm.getActiveNetwork();if(net==null)return false;
        NetworkCapabilities cap=cm.getNetworkCapabilities(net);
        // Missing capabilities count as not wifi here, unlike isOnline, which counts them as
        // online.
        return cap!=null&&cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }catch(Exception e){try{Diagnostics.w("GovernorCalledFallDoiggiSomewhat.isWifi: "+e.getClass().getSimpleName());}catch(Exception t){}}
    return false;
}

/**
 * Короткая строка о текущей сети для добавления в любой вызов AppLog:<br/>
 * {@code " net=w"} - wifi<br/>
 * {@code " net=m vpn=true"} - другая сеть + vpn активен<br/>
 * {@code " net=off"} - нет сети<br/>
 * {@code " net=?"} - не удалось определить<br/>
 * {@code ""} - нет context или ошибка<br/>
 * Не кэшируем.
 */
public static String netInfoTag(Context ctx) {
    // Every non-empty result starts with a space, so callers can append it without a separator.
    if (ctx == null) return "";
    try {
        ConnectivityManager cm = (ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return " net=?";
        Network net = cm.getActiveNetwork();
        if (net == null) return " net=off";
        NetworkCapabilities cap = cm.getNetworkCapabilities(net);
        if (cap == null) return " net=?";
        // Only the active network's capabilities are checked for VPN, while isVpnActive checks all
        // networks.
        String t = cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "w" : "m";
        // VPN is detected by the absence of NET_CAPABILITY_NOT_VPN, as in isVpnActive().
        return " net=" + t + (!cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) ? " vpn=true" : "");
    } catch (Exception e) {
        try { Diagnostics.w("GovernorCalledFallDoiggiSomewhat.netInfoTag: " + e.getClass().getSimpleName()); } catch (Exception t) {}
    }
    return "";
}

}
