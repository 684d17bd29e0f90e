/*
 * Collects a load position number, an optional kilometraje, two camera photos and a signature from
 * ACapturarFirma, and sends them through WsRadec as one SQL exec string. The camera app writes
 * each photo to a path chosen in createImageFile or createImageFile2. onActivityResult then shows
 * it and keeps a downsampled Base64 copy in fotosb64 or foto2sb64, while the signature is held
 * only as a bitmap and converted at send time. The web service reports back through
 * onPostExecuteWS, which reads the first JSON row and, when Resultado is positive, clears
 * everything captured. Photo paths survive recreation through onSaveInstanceState, but the Base64
 * strings and the signature bitmap do not.
 */
package com.fennenex.radecfoto;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each WsRadec this activity creates gets the activity as its listener, so both send paths end in
 * onPostExecuteWS.
 */
public class AObtenerDatosAdicionales extends AppCompatActivity implements WsRadec.OnPostExecuteWSListener{

    EditText eNumPosCarga;
    EditText eKm;
    ImageButton bAplicarKm;
    ImageButton bTomarFoto;
    ImageButton bTomarFoto2;
    ImageButton bCapturarFirma;
    ImageButton bInicio;
    TextView tResultado;
    WsRadec ws;
    /**
     * Configuration bundle received under CConfiguracion.BCONFIG; both send methods read NUMES and
     * CLAVEUSUARIO from it, so it must be present before any send.
     */
    Bundle bConfig;
    ImageView ivFoto;
    ImageView ivFoto2;
    ImageView ivFirma;


    /**
     * Absolute paths of the files the camera writes to; each is set just before its capture starts
     * and read back in onActivityResult.
     */
    String fnFoto;
    String fnFoto2;
    /**
     * Full path of the last signature image, built from the file name ACapturarFirma returns plus
     * the pictures directory.
     */
    String fnFirma;
    /**
     * An empty string means no photo to send; the "nothing to send" check and the SQL text both
     * rely on this.
     */
    String fotosb64="";
    String foto2sb64="";
    /**
     * Non-null only after a signature was captured; enviarDatosPreAut uses it as the flag to
     * convert fnFirma and include it.
     */
    Bitmap firmaBmp;

    /**
     * Request codes that tell onActivityResult which photo slot a camera result belongs to; the
     * signature uses the literal 1212 instead.
     */
    static final int ACTIVITYFOTO = 1231;
    static final int ACTIVITYFOTO2 = 1232;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_obtener_datos_adicionales);


        bConfig = getIntent().getParcelableExtra(CConfiguracion.BCONFIG);
        // Without these, a camera result arriving after recreation would look for the photo at a
        // null path.
        if (savedInstanceState != null) {
            fnFoto = savedInstanceState.getString("fnFoto");
            fnFoto2 = savedInstanceState.getString("fnFoto2");
        }
        eNumPosCarga = findViewById(R.id.eNumPosCarga);
        eKm = findViewById(R.id.eKm);

        bAplicarKm = findViewById(R.id.bAplicarKm);
        bInicio = findViewById(R.id.bInicio);
        bTomarFoto = findViewById(R.id.bTomarFoto);
        bTomarFoto2 = findViewById(R.id.bTomarFoto2);
        bCapturarFirma = findViewById(R.id.bCapturarFirma);


        tResultado = findViewById(R.id.tResultado);

        ivFoto = findViewById(R.id.ivFoto);
        ivFoto2 = findViewById(R.id.ivFoto2);
        ivFirma = findViewById(R.id.ivFirma);

        // The apply button sends the full data set through enviarDatosPreAut, not aplicarKm.
        bAplicarKm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                enviarDatosPreAut();
            }
        });
        bTomarFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                tomarFoto(ACTIVITYFOTO);
            }
        });
        bTomarFoto2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                tomarFoto(ACTIVITYFOTO2);
            }
        });
        bCapturarFirma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                capturarFirma();
            }
        });
        bInicio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                regresarAInicio();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera may write the photo after this screen is recreated
        outState.putString("fnFoto", fnFoto);
        outState.putString("fnFoto2", fnFoto2);
    }

    /**
     * Picks the target file for photo 1 in the public Pictures directory and resets photo 1's
     * state, so a cancelled capture leaves no old photo to send.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String  fnFoto;


        fnFoto = CUtilStr.getFNFecha("Foto",".jpg");
        File pictureDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        File image = new File(pictureDir.getPath(), fnFoto);
        // A file that already has this name is deleted so the camera writes a fresh one.
        if (image.exists()) {
            image.delete();
            image = new File(pictureDir.getPath(), fnFoto);
        }


        // Remember the full path and clear the previous photo
        this.fnFoto = image.getAbsolutePath();
        this.fotosb64="";
        ivFoto.invalidate();
        ivFoto.setImageBitmap(null);
        return image;
    }

    /**
     * Same steps as createImageFile, but for the second slot (fnFoto2, foto2sb64, ivFoto2).
     */
    private File createImageFile2() throws IOException {
        // Create an image file name
        String  fnFoto2;

        fnFoto2 = CUtilStr.getFNFecha("Foto",".jpg");
        File pictureDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        File image = new File(pictureDir.getPath(), fnFoto2);
        if (image.exists()) {
            image.delete();
            image = new File(pictureDir.getPath(), fnFoto2);
        }


        // Remember the full path and clear the previous photo
        this.fnFoto2 = image.getAbsolutePath();
        this.foto2sb64="";
        ivFoto2.invalidate();
        ivFoto2.setImageBitmap(null);
        return image;
    }

    /**
     * Sends only the position and kilometraje through dbo.AplicaKilometraje with request id 3,
     * using the same checks as the start of enviarDatosPreAut. An empty kilometraje passes the
     * checks and goes into the text as it is.
     */
    public void aplicarKm(){

        if (eNumPosCarga.length()==0) {
            tResultado.setText("Indica la Posicion de Carga ");
            return;
        }
        if (!esNumero(eNumPosCarga.getText().toString())) {
            tResultado.setText("La Posicion de Carga debe ser numerica ");
            return;
        }
        if (eKm.length()!=0 && !esNumero(eKm.getText().toString())) {
            tResultado.setText("El Kilometraje debe ser numerico ");
            return;
        }
        ws = new WsRadec();
        ws.setDataActivity(MainActivity.APPNAME,this.bConfig.getString(CConfiguracion.CLAVEUSUARIO),this,this);
        ws.setConfig(bConfig);
        tResultado.setText("Aplicando Kilometraje ... ");
        String sql = "exec dbo.AplicaKilometraje "+
                this.bConfig.getString(CConfiguracion.NUMES)+", "+
                this.eNumPosCarga.getText().toString()+", "+
                this.eKm.getText().toString();
        ws.ejecutarFuncion(3,sql);

    }

    /**
     * Accepts anything BigDecimal parses after trimming: "12", " 7 ", "-3", "12.5" and "1E3" give
     * true, while "" and "12a" give false. Callers put the untrimmed text into the SQL.
     */
    private static boolean esNumero(String valor) {
        if (valor == null) return false;
        try {
            new BigDecimal(valor.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Starts the camera app for one photo slot, and EXTRA_OUTPUT tells it to write the full image
     * to that slot's file; the request code comes back to onActivityResult. If no app resolves the
     * intent, nothing happens and no message is shown.
     */
    private void tomarFoto(int numActivityResult){
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
// Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                if (numActivityResult==ACTIVITYFOTO) {
                    photoFile = createImageFile();
                }
                else {
                    photoFile = createImageFile2();
                }
            } catch (IOException ex) {
                // Error occurred while creating the File
                tResultado.setVisibility(View.VISIBLE);
                tResultado.setText("Error ="+ex.getMessage());
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, numActivityResult);
            }
        }
    }

    /**
     * Clears the previous signature before ACapturarFirma opens, so a cancelled capture leaves no
     * old signature to send.
     */
    public void capturarFirma(){
        Intent iCapturarFirma;

        firmaBmp = null;
        ivFirma.invalidate();
        ivFirma.setImageBitmap(null);
        ivFirma.setImageResource(0);

        iCapturarFirma = new Intent(getApplicationContext(),ACapturarFirma.class);
        // 1212 must match the signature case in onActivityResult.
        startActivityForResult(iCapturarFirma,1212);
    }

    /**
     * A result other than RESULT_OK leaves the slot as its reset left it: empty Base64 and a blank
     * image.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bitmap b;

        switch(requestCode) {
            case ACTIVITYFOTO:
                if (resultCode == RESULT_OK) {
                    // The shown bitmap is decoded from the full camera file before
                    // getImageOnStringBase64Compressed overwrites that file with its downsampled
                    // version.
                    b = CUtilFile.getImageTFromExternalStorageFullPath(this,this.fnFoto);
                    this.ivFoto.setImageBitmap(b);
                    this.tResultado.setVisibility(View.INVISIBLE);
                    this.fotosb64= CUtilFile.getImageOnStringBase64Compressed(this.fnFoto,320,240);
                }
                break;
            case ACTIVITYFOTO2:
                if (resultCode == RESULT_OK) {
                    b = CUtilFile.getImageTFromExternalStorageFullPath(this,this.fnFoto2);
                    this.ivFoto2.setImageBitmap(b);
                    foto2sb64 = CUtilFile.getImageOnStringBase64Compressed(this.fnFoto2,320,240);
                    this.tResultado.setVisibility(View.INVISIBLE);
                }
                break;
            case 1212:
                if (resultCode == RESULT_OK) {
                    // ACapturarFirma returns only a file name, which is joined to getPicturesDir
                    // (it ends in a slash). The bitmap is kept, but its Base64 conversion waits
                    // until sending.
                    this.fnFirma = data.getStringExtra("Filename");
                    this.fnFirma = CUtilFile.getPicturesDir()+this.fnFirma;
                    firmaBmp = CUtilFile.getImageTFromExternalStorageFullPath(this,this.fnFirma);
                    this.ivFirma.setImageBitmap(firmaBmp);
                    this.tResultado.setVisibility(View.INVISIBLE);
                    ivFirma.setImageBitmap(firmaBmp);

                }
                break;
        }
    }

    /**
     * Checks the input, lists in tResultado what will go out, then sends everything in one
     * dbo.EnviarDatosExtra call with request id 5.
     */
    public void enviarDatosPreAut(){

        int tam;
        String firmasb64="";
        String sql;

        this.tResultado.setVisibility(View.VISIBLE);
        this.tResultado.setText("Preparando datos de envio ");
        if (eNumPosCarga.length()==0) {
            tResultado.setText("Indica la Posicion de Carga ");
            return;
        }
        if (!esNumero(eNumPosCarga.getText().toString())) {
            tResultado.setText("La Posicion de Carga debe ser numerica ");
            return;
        }
        // This runs before the kilometraje defaults to "0", so a form with only a position number
        // and no images is rejected.
        if ((eKm.length()==0)&&(this.fotosb64.length()==0)&&(this.foto2sb64.length()==0)&&(firmaBmp==null)) {
            this.tResultado.setText("Indica datos a enviar ...");
            return;
        }
        if (eKm.length()!=0 && !esNumero(eKm.getText().toString())) {
            tResultado.setText("El Kilometraje debe ser numerico ");
            return;
        }

        // An empty kilometraje becomes "0" in the field itself, so the SQL gets a numeric
        // argument. The 0 stays there after a failed send, so the next attempt counts it as data.
        if (eKm.length()!=0)
            this.tResultado.setText(this.tResultado.getText()+"\nKilometraje agregado");
        else
            eKm.setText("0");

        if (this.fotosb64.length()>0) {

            tam = this.fotosb64.length();
            // The number shown is the Base64 length in characters, not the image's byte size.
            this.tResultado.setText(this.tResultado.getText() + "\nFoto agregada ("+ Integer.toString(tam)+")");
        }
        if (this.foto2sb64.length()>0) {

            tam = this.foto2sb64.length();
            this.tResultado.setText(this.tResultado.getText() + "\nFoto agregada ("+ Integer.toString(tam)+")");
        }

        if (firmaBmp!=null) {
            // Converting the signature here also overwrites fnFirma with its downsampled image.
            firmasb64 = CUtilFile.getImageOnStringBase64Compressed(this.fnFirma,320,240);
            tam  = firmasb64.length();
            tResultado.setText(this.tResultado.getText() + "\nFirma agregada ("+ Integer.toString(tam)+")");
        }
        ws = new WsRadec();
        ws.setDataActivity(MainActivity.APPNAME,this.bConfig.getString(CConfiguracion.CLAVEUSUARIO),this,this);
        ws.setConfig(bConfig);

        tResultado.setText(this.tResultado.getText()+"\nEnviando Datos ... ");

        // Position and kilometraje go in unquoted and the three images as quoted text; an image
        // not captured is sent as an empty string.
        sql = "exec dbo.EnviarDatosExtra "+
                this.bConfig.getString(CConfiguracion.NUMES)+", "+
                this.eNumPosCarga.getText().toString()+", "+
                this.eKm.getText().toString()+", '"+
                this.fotosb64+"', '"+
                this.foto2sb64+"', '"+
                firmasb64+"'";

        ws.ejecutarFuncion(5,sql);
    }


    /**
     * Handles replies to both request ids; id is never read, so both calls show the same messages.
     * A positive getWsResultadoInt means a JSON reply whose first row holds Resultado and
     * Descripcion. Zero shows a fixed message, and a negative value shows getWsResultadoStr.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onPostExecuteWS(int id) {
        int resultado=0;
        String descripcion="";
        tResultado.setVisibility(View.VISIBLE);
        if (ws.getWsResultadoInt()>0) {
            tResultado.setText("...");
            JSONArray wsRespuestaJ = ws.getWsRespuestaJ();
            try {

                JSONObject jso = wsRespuestaJ.getJSONObject(0);
                resultado = jso.getInt("Resultado");
                descripcion = jso.getString("Descripcion");
            } catch (JSONException e) {

                descripcion = "JSONException: "+e.getMessage();
                e.printStackTrace();
            }
            // On success every captured item is cleared so it can't be sent twice; the position
            // number is kept.
            if (resultado>0) {

                eKm.setText("");
                this.fotosb64="";
                ivFoto.invalidate();
                ivFoto.setImageBitmap(null);
                this.foto2sb64="";
                ivFoto2.invalidate();
                ivFoto2.setImageBitmap(null);
                firmaBmp = null;
                ivFirma.invalidate();
                ivFirma.setImageBitmap(null);
                tResultado.setText("Listo. "+descripcion);

            }
            else
                    tResultado.setText("Error " + String.valueOf(resultado) + " : " + descripcion);
        }
        else if (ws.getWsResultadoInt()==0)
            tResultado.setText("Error al aplicar kilometraje: 100");
        else
            tResultado.setText(ws.getWsResultadoStr());

    }

    /**
     * Opens MainActivity with a plain intent; this activity is not finished, so it stays on the
     * back stack.
     */
    public void regresarAInicio(){

            Intent intent = new Intent(this,MainActivity.class);
            startActivity(intent);
    }
}
