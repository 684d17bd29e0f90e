/*
 * Start screen. It loads the saved settings into a CConfiguracion once, on creation. The extra
 * data button opens AObtenerDatosAdicionales with that settings bundle under the BCONFIG key.
 */
package com.fennenex.radecfoto;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class MainActivity extends AppCompatActivity {

    public static final String APPNAME = "RadecFoto";

    CConfiguracion config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        config = new CConfiguracion(this, getSharedPreferences(CConfiguracion.FNCONFIG, MODE_PRIVATE));
        config.Leer();

        findViewById(R.id.bDatosAdicionales).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(MainActivity.this, AObtenerDatosAdicionales.class);
                // The bundle is the one read in onCreate; the next screen gets it back with
                // getParcelableExtra.
                intent.putExtra(CConfiguracion.BCONFIG, config.bun);
                startActivity(intent);
            }
        });
    }
}
