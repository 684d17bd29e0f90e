/*
 * Lets the user draw a signature with a finger and keeps it as an image. Lienzo gathers the touch
 * strokes into one path and paints it. The save button renders that view into a bitmap of its
 * current size and stores it in external storage as "Firma" plus the date and time plus ".jpg". It
 * then hands that name back as the "Filename" extra and closes.
 */
package com.fennenex.radecfoto;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ACapturarFirma extends AppCompatActivity {

    Lienzo vFirma;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_capturar_firma);

        vFirma = findViewById(R.id.vFirma);
        findViewById(R.id.bGuardarFirma).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                guardarFirma();
            }
        });
    }

    public void guardarFirma() {
        // The bitmap takes the view's laid-out size, so the view must already have been measured;
        // a width or height of zero makes createBitmap throw.
        Bitmap b = Bitmap.createBitmap(vFirma.getWidth(), vFirma.getHeight(), Bitmap.Config.ARGB_8888);
        vFirma.draw(new Canvas(b));
        String fnFirma = CUtilStr.getFNFecha("Firma", ".jpg");
        // Only a successful save sets RESULT_OK; otherwise finish() leaves the default cancelled
        // result, with no file name.
        if (CUtilFile.saveImageToExternalStorage(b, fnFirma))
            setResult(RESULT_OK, new Intent().putExtra("Filename", fnFirma));
        finish();
    }

    // Records the finger's strokes and draws them black on white
    public static class Lienzo extends View {

        Path trazos = new Path();
        Paint pluma = new Paint(Paint.ANTI_ALIAS_FLAG);

        public Lienzo(Context context, AttributeSet attrs) {
            super(context, attrs);
            pluma.setColor(Color.BLACK);
            pluma.setStyle(Paint.Style.STROKE);
            pluma.setStrokeWidth(6f);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // DOWN starts a new subpath so separate strokes are not joined together; UP and other
            // actions add nothing but still trigger a redraw.
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                trazos.moveTo(event.getX(), event.getY());
            else if (event.getAction() == MotionEvent.ACTION_MOVE)
                trazos.lineTo(event.getX(), event.getY());
            invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(trazos, pluma);
        }
    }
}
