package com.fennenex.radecfoto;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CUtilStr {

    // Used when Encripta or DesEncripta get an empty key
    private static final String CLAVE = "RadecFotoFennenex";

    // Prefix, current date and time, extension
    public static String getFNFecha(String prefijo, String extension) {
        return prefijo + new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date()) + extension;
    }

    // Only the letters and digits of s
    public static String TrimAlfaNum(String s) {
        StringBuilder r = new StringBuilder();
        if (s != null)
            for (char c : s.toCharArray())
                if (Character.isLetterOrDigit(c)) r.append(c);
        return r.toString();
    }

    public static String Encripta(String texto, String clave) {
        return desplaza(texto, clave, 1);
    }

    public static String DesEncripta(String texto, String clave) {
        return desplaza(texto, clave, -1);
    }

    // Shifts each printable ASCII character (32..126) by the key's character, within that range
    private static String desplaza(String texto, String clave, int signo) {
        if (texto == null) return null;
        if (clave == null || clave.isEmpty()) clave = CLAVE;
        StringBuilder r = new StringBuilder();
        for (int i = 0; i < texto.length(); i++) {
            char c = texto.charAt(i);
            if (c >= 32 && c <= 126)
                c = (char) (32 + Math.floorMod(c - 32 + signo * clave.charAt(i % clave.length()), 95));
            r.append(c);
        }
        return r.toString();
    }
}
