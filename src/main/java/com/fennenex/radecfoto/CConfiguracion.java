/*
 * Holds the app settings in a Bundle, filled from SharedPreferences with defaults by Leer and
 * written back by Guardar; Leer must run before bun is read. Other screens receive this Bundle
 * under BCONFIG. The user key is stored through CUtilStr.Encripta and read back through
 * DesEncripta. CLAVEBD and MAC are never saved, and Leer sets USUARIOBD to a fixed value rather
 * than reading what Guardar stored.
 */
package com.fennenex.radecfoto;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

public class CConfiguracion {

    public static final String FNCONFIG = "Configuracion";
    /**
     * Intent extra key under which bun is handed to other activities.
     */
    public static final String BCONFIG = "Config";

    /**
     * Each of these names is used as a key both in bun and in the preferences file.
     */
    public static final String MAC = "Mac";
    public static final String SERVIDORWS = "ServidorWS";
    public static final String URLWS = "URLWS";
    public static final String PUERTOWS = "PuertoWS";
    public static final String CLAVEUSUARIO = "ClaveUsuario";
    public static final String SERVIDORBD = "ServidorBD";
    public static final String NOMBREBD = "NombreBD";
    public static final String USUARIOBD = "UsuarioWS";
    public static final String CLAVEBD = "ClaveBD";
    public static final String NOMBRECR = "NombreCR";
    public static final String NUMES = "NumEs";

    /**
     * Empty until Leer runs; Guardar writes whatever it holds.
     */
    public Bundle bun = new Bundle();

    Context mContext;
    SharedPreferences sp;

    public CConfiguracion(Context aContext,SharedPreferences aSharedPreferences) {

        this.mContext = aContext;
        this.sp = aSharedPreferences;
    }

    /**
     * Unset preferences fall back to the defaults given here, for example port 8081 and database
     * name Radec.
     */
    public void Leer(){
        SharedPreferences fconfig = this.sp;

        bun.putString(NUMES,fconfig.getString(NUMES,"01234"));
        bun.putString(SERVIDORWS,fconfig.getString(SERVIDORWS,""));
        bun.putString(URLWS,fconfig.getString(URLWS,""));
        bun.putInt(PUERTOWS,fconfig.getInt(PUERTOWS,8081));
        bun.putString(CLAVEUSUARIO, CUtilStr.DesEncripta(fconfig.getString(CLAVEUSUARIO,"pruebas"),""));

        bun.putString(SERVIDORBD,fconfig.getString(SERVIDORBD,""));
        bun.putString(NOMBREBD,fconfig.getString(NOMBREBD,"Radec"));
        bun.putString(USUARIOBD,"SqlAdmin");
        bun.putString(CLAVEBD,"");

        bun.putString(NOMBRECR,fconfig.getString(NOMBRECR,""));
        bun.putString(MAC,this.getMac());
    }

    public void Guardar(){
        SharedPreferences config = this.sp;

        SharedPreferences.Editor eConfig = config.edit();
        // A key missing from bun gives null here, and putString with null removes that preference,
        // so the next Leer returns its default; a missing PUERTOWS is saved as 0.
        eConfig.putString(NUMES,bun.getString(NUMES));
        eConfig.putString(SERVIDORWS,bun.getString(SERVIDORWS));
        eConfig.putString(URLWS,bun.getString(URLWS));
        eConfig.putInt(PUERTOWS,bun.getInt(PUERTOWS));
        eConfig.putString(CLAVEUSUARIO,CUtilStr.Encripta(bun.getString(CLAVEUSUARIO),""));

        eConfig.putString(SERVIDORBD,bun.getString(SERVIDORBD));
        eConfig.putString(NOMBREBD,bun.getString(NOMBREBD));
        eConfig.putString(USUARIOBD,bun.getString(USUARIOBD));
        eConfig.putString(NOMBRECR,bun.getString(NOMBRECR));



        // commit writes synchronously; its boolean result is ignored.
        eConfig.commit();

    }

    /**
     * Reads the MAC of the current Wi-Fi connection and passes it through CUtilStr.TrimAlfaNum.
     */
    public String getMac(){

        // Wifi mac address
        WifiManager wifiMan = (WifiManager) this.mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        String macAddr = wifiInf.getMacAddress();

        return CUtilStr.TrimAlfaNum(macAddr);
    }
}
