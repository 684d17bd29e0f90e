/*
 * Robolectric tests of the start screen, the stored settings and the string helpers. The first
 * follows MainActivity's button to AObtenerDatosAdicionales, checks that the settings bundle
 * arrives with NUMES 01234 and that every view is found, then checks that Inicio starts
 * MainActivity again. The second stores settings and checks that the user key is kept changed but
 * printable, and that everything reads back as it was set. The third round trips the shift cipher
 * with an empty key and non-empty keys.
 */
package com.fennenex.radecfoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherOpensExtraDataScreenWithSettingsAndInicioGoesBack() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.bDatosAdicionales).performClick();

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AObtenerDatosAdicionales.class.getName(), intent.getComponent().getClassName());
        Bundle bun = intent.getParcelableExtra(CConfiguracion.BCONFIG);
        assertEquals("01234", bun.getString(CConfiguracion.NUMES));

        AObtenerDatosAdicionales a = Robolectric.buildActivity(AObtenerDatosAdicionales.class, intent).setup().get();
        // A null here means the screen never looked that view up.
        for (Object v : new Object[]{a.eNumPosCarga, a.eKm, a.bAplicarKm, a.bTomarFoto, a.bTomarFoto2,
                a.bCapturarFirma, a.bInicio, a.tResultado, a.ivFoto, a.ivFoto2, a.ivFirma})
            assertNotNull(v);

        a.bInicio.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void guardarThenLeerGivesSettingsBackWithUserKeyNotInPlainText() {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences sp = app.getSharedPreferences(CConfiguracion.FNCONFIG, Context.MODE_PRIVATE);
        CConfiguracion c = new CConfiguracion(app, sp);
        // Leer first, so the bundle holds every setting before a few are overwritten and saved.
        c.Leer();
        c.bun.putString(CConfiguracion.NUMES, "777");
        c.bun.putString(CConfiguracion.SERVIDORWS, "127.0.0.1");
        c.bun.putInt(CConfiguracion.PUERTOWS, 9090);
        c.bun.putString(CConfiguracion.CLAVEUSUARIO, "clave secreta~1");
        c.Guardar();

        String guardada = sp.getString(CConfiguracion.CLAVEUSUARIO, null);
        assertNotEquals("clave secreta~1", guardada);
        // The cipher shifts only within 32..126 and wraps inside that range, so the stored key
        // stays printable, including its "~", which is 126.
        assertTrue(guardada.matches("[\\x20-\\x7e]+"));

        CConfiguracion leida = new CConfiguracion(app, sp);
        leida.Leer();
        assertEquals("777", leida.bun.getString(CConfiguracion.NUMES));
        assertEquals("127.0.0.1", leida.bun.getString(CConfiguracion.SERVIDORWS));
        assertEquals(9090, leida.bun.getInt(CConfiguracion.PUERTOWS));
        assertEquals("clave secreta~1", leida.bun.getString(CConfiguracion.CLAVEUSUARIO));
        // MAC was never set by this test yet Leer fills it, with letters and digits only.
        assertTrue(leida.bun.getString(CConfiguracion.MAC).matches("[0-9A-Za-z]+"));
    }

    @Test
    public void cipherRoundTripsWithAnyKeyAndTrimAlfaNumKeepsLettersAndDigits() {
        for (String clave : new String[]{"", "k", "otra clave"}) {
            // The empty key falls back to CUtilStr's built-in key; "ñ" is outside 32..126 and
            // passes through unchanged.
            String cifrado = CUtilStr.Encripta("Año 2026: ~clave!", clave);
            assertNotEquals("Año 2026: ~clave!", cifrado);
            assertEquals("Año 2026: ~clave!", CUtilStr.DesEncripta(cifrado, clave));
        }
        // The keys "a" and "b" differ by one, so every character lands one place further along.
        assertNotEquals(CUtilStr.Encripta("clave", "a"), CUtilStr.Encripta("clave", "b"));
        // The colons are dropped, leaving the twelve digits.
        assertEquals("020000000000", CUtilStr.TrimAlfaNum("02:00:00:00:00:00"));
    }
}
