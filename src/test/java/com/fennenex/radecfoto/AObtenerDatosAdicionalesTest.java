/*
 * Robolectric tests that drive the extra data screen end to end against a real HTTP process. That
 * process writes the images it receives into a temporary folder. Each test stores settings
 * pointing at it, opens the screen through MainActivity's button, fills in fields and presses
 * buttons. Replies arrive through WsRadec's background task, so esperarRespuesta polls the result
 * text while draining the main looper.
 */
package com.fennenex.radecfoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

// Runs the app from MainActivity against the stand-in web service of stubs/, started as the README does
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AObtenerDatosAdicionalesTest {

    /**
     * The web service child process, shared by every test and ended in pararStub.
     */
    static Process stub;
    static int puerto;
    static File carpeta;

    @BeforeClass
    public static void iniciarStub() throws Exception {
        // Binding port 0 picks a free port, which is closed again at once so the child process can
        // bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            puerto = s.getLocalPort();
        }
        carpeta = Files.createTempDirectory("ws").toFile();
        // Launches the service's source file with the running JDK's java, relative to the working
        // directory; inheritIO puts its output in the test log.
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/WsRadecStub.java",
                String.valueOf(puerto), carpeta.getPath()).inheritIO().start();
        // Tries to connect up to 300 times, 100 ms apart, about 30 seconds in all.
        for (int i = 0; i < 300; i++) {
            try (Socket s = new Socket("127.0.0.1", puerto)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("the stand-in web service did not start");
    }

    @AfterClass
    public static void pararStub() {
        stub.destroy();
    }

    static AObtenerDatosAdicionales abrir(int puertoWS) {
        Context app = RuntimeEnvironment.getApplication();
        CConfiguracion c = new CConfiguracion(app, app.getSharedPreferences(CConfiguracion.FNCONFIG, Context.MODE_PRIVATE));
        c.Leer();
        c.bun.putString(CConfiguracion.SERVIDORWS, "127.0.0.1");
        c.bun.putInt(CConfiguracion.PUERTOWS, puertoWS);
        c.bun.putString(CConfiguracion.URLWS, "ws");
        c.Guardar();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.bDatosAdicionales).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(AObtenerDatosAdicionales.class, intent).setup().get();
    }

    // Waits for onPostExecuteWS, which replaces the "... " that the screen shows while sending
    static String esperarRespuesta(AObtenerDatosAdicionales a) throws InterruptedException {
        // Up to 600 rounds of 50 ms, about 30 seconds; each round idles the main looper so that
        // the onPostExecute posted there can run.
        for (int i = 0; i < 600 && a.tResultado.getText().toString().endsWith("... "); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return a.tResultado.getText().toString();
    }

    static Bitmap imagen(ImageView iv) {
        return ((BitmapDrawable) iv.getDrawable()).getBitmap();
    }

    /**
     * Fills in position and km, presses the apply button and returns the final message.
     */
    static String enviar(AObtenerDatosAdicionales a, String pos, String km) throws InterruptedException {
        a.eNumPosCarga.setText(pos);
        a.eKm.setText(km);
        a.bAplicarKm.performClick();
        return esperarRespuesta(a);
    }

    @Test
    public void sendsKmToWebServiceAndShowsListo() throws Exception {
        AObtenerDatosAdicionales a = abrir(puerto);
        String r = enviar(a, "7", "15200");
        // The expected text is "Listo. " followed by the EnviarDatosExtra description; the km
        // field is emptied after success.
        assertEquals("Listo. Kilometraje 15200 guardados para la posicion 7", r);
        assertEquals("", a.eKm.getText().toString());
    }

    @Test
    public void sendChecksStopBeforeAnythingIsSent() throws Exception {
        AObtenerDatosAdicionales a = abrir(puerto);
        // Each check stops before any WsRadec is created, which the assertNull at the end
        // confirms; "1O0" holds a capital letter O.
        assertEquals("Indica la Posicion de Carga ", enviar(a, "", "100"));
        assertEquals("La Posicion de Carga debe ser numerica ", enviar(a, "7a", "100"));
        assertEquals("Indica datos a enviar ...", enviar(a, "7", ""));
        assertEquals("El Kilometraje debe ser numerico ", enviar(a, "7", "1O0"));
        assertNull(a.ws);
    }

    @Test
    public void aplicarKmShowsTheWebServiceAnswer() throws Exception {
        AObtenerDatosAdicionales a = abrir(puerto);
        a.eNumPosCarga.setText("4");
        a.eKm.setText("0");
        // aplicarKm goes to AplicaKilometraje. With km 0 the answer has Resultado 0, shown as
        // "Error 0 : " plus its description, while 980 gives that procedure's success text.
        a.aplicarKm();
        assertEquals("Error 0 : El kilometraje debe ser mayor a cero", esperarRespuesta(a));
        a.eKm.setText("980");
        a.aplicarKm();
        assertEquals("Listo. Kilometraje 980 aplicado a la posicion 4", esperarRespuesta(a));
    }

    @Test
    public void unreachableWebServiceShowsWsRadecError() throws Exception {
        // The port was free a moment ago and has no listener, so the connection is refused and
        // WsRadec reports the IOException.
        int cerrado;
        try (ServerSocket s = new ServerSocket(0)) {
            cerrado = s.getLocalPort();
        }
        String r = enviar(abrir(cerrado), "7", "100");
        assertTrue(r, r.startsWith("Error de comunicacion: "));
    }

    // The device's media provider: on Android 11 and later the platform has it scan the file:// Uri
    // that an app targeting below 30 hands the camera; this one leaves the Uri as it is
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        /**
         * Only call does any work; the other operations return empty values as ContentProvider
         * requires.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void bothPhotosAreTakenDownsampledAndSent() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ComponentName camara = new ComponentName("com.example.camara", "com.example.camara.Camara");
        IntentFilter filtro = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers a camera activity for ACTION_IMAGE_CAPTURE in the default category, so the
        // screen's capture intent resolves.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camara);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camara, filtro);

        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();

        // Rebuilt from the intent of a screen opened by abrir, so that c.recreate() can be used
        // below.
        ActivityController<AObtenerDatosAdicionales> c =
                Robolectric.buildActivity(AObtenerDatosAdicionales.class, abrir(puerto).getIntent()).setup();
        AObtenerDatosAdicionales a = c.get();
        // The camera answers OK but leaves no file: nothing is shown or kept
        a.bTomarFoto2.performClick();
        // Nothing was written at EXTRA_OUTPUT before this OK result, so foto2sb64 stays empty.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals("", a.foto2sb64);
        for (int boton : new int[]{R.id.bTomarFoto, R.id.bTomarFoto2}) {
            a.findViewById(boton).performClick();
            ShadowActivity.IntentForResult pedido = shadowOf(a).getNextStartedActivityForResult();
            // The system recreates the screen while the camera is in front
            if (boton == R.id.bTomarFoto) a = c.recreate().get();
            File foto = new File(((Uri) pedido.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
            try (FileOutputStream fos = new FileOutputStream(foto)) {
                // A 1600x1200 JPEG is written at the camera's output path; after the result the
                // same file holds a 400-wide image, a quarter of the width.
                Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, fos);
            }
            shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_OK, null);
            assertEquals(400, BitmapFactory.decodeFile(foto.getPath()).getWidth());
        }
        assertNotNull(imagen(a.ivFoto));
        assertNotNull(imagen(a.ivFoto2));

        // With km empty, only the two photos are sent; they are stored as
        // NUMES_position_field.jpg, and 01234 is the default NUMES shown in MainActivityTest.
        String r = enviar(a, "2", "");
        assertTrue(r, r.startsWith("Listo. Foto, Foto2 guardados para la posicion 2"));
        assertEquals(400, BitmapFactory.decodeFile(new File(carpeta, "01234_2_Foto.jpg").getPath()).getWidth());
        assertEquals(400, BitmapFactory.decodeFile(new File(carpeta, "01234_2_Foto2.jpg").getPath()).getWidth());
        assertNull(imagen(a.ivFoto));
    }

    @Test
    public void signatureIsDrawnSavedShownAndSent() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AObtenerDatosAdicionales a = abrir(puerto);
        a.bCapturarFirma.performClick();
        ShadowActivity.IntentForResult pedido = shadowOf(a).getNextStartedActivityForResult();
        // The signature screen is started by hand from the requested intent; idling runs the
        // pending main-thread work before the strokes are drawn.
        ACapturarFirma firma = Robolectric.buildActivity(ACapturarFirma.class, pedido.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // A horizontal stroke from (10,20) to (200,20); the saved pixel (100,20) lies on it and is
        // dark, while (100,60) lies off it and stays white.
        firma.vFirma.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        firma.vFirma.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 200, 20, 0));
        firma.findViewById(R.id.bGuardarFirma).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(firma).getResultCode());
        Intent resultado = shadowOf(firma).getResultIntent();
        // The extra holds only the file name, which is resolved against getPicturesDir().
        Bitmap guardada = BitmapFactory.decodeFile(CUtilFile.getPicturesDir() + resultado.getStringExtra("Filename"));
        assertTrue(Color.red(guardada.getPixel(100, 20)) < 64);
        assertTrue(Color.red(guardada.getPixel(100, 60)) > 192);

        shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_OK, resultado);
        assertNotNull(imagen(a.ivFirma));
        a.eNumPosCarga.setText("9");
        a.bAplicarKm.performClick();
        // The note about the added signature is shown before the reply arrives, so it is checked
        // before waiting.
        assertTrue(a.tResultado.getText().toString().contains("\nFirma agregada ("));
        assertTrue(esperarRespuesta(a).startsWith("Listo. Firma guardados para la posicion 9"));
        assertTrue(new File(carpeta, "01234_9_Firma.jpg").length() > 0);
    }
}
