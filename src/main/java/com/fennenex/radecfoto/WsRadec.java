/*
 * Sends one SQL text over HTTP on a background task and reports back through a listener.
 * setDataActivity and setConfig must be called first, because llamarWS reads appName, claveUsuario
 * and the config bundle's server, port, path and database fields. ejecutarFuncion runs llamarWS
 * off the main thread, then passes the caller's id to onPostExecuteWS on the main thread. The
 * caller reads the outcome from the three getters, which hold only the latest call's result, so
 * overlapping calls overwrite each other.
 */
package com.fennenex.radecfoto;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

// Client of the company's web service: it POSTs the SQL with the app's and the database's
// settings, and the service answers the rows as a JSON array.
public class WsRadec {

    public interface OnPostExecuteWSListener {
        void onPostExecuteWS(int id);
    }

    String appName;
    String claveUsuario;
    OnPostExecuteWSListener listener;
    Bundle config;

    JSONArray wsRespuestaJ;
    /**
     * -1 means a failure or no call yet; after a success it is the number of rows in the answer,
     * which can be 0.
     */
    int wsResultadoInt = -1;
    /**
     * Empty after a success, otherwise the error message built in llamarWS.
     */
    String wsResultadoStr = "";

    public void setDataActivity(String appName, String claveUsuario, Context context, OnPostExecuteWSListener listener) {
        this.appName = appName;
        this.claveUsuario = claveUsuario;
        this.listener = listener;
    }

    public void setConfig(Bundle config) {
        this.config = config;
    }

    public void ejecutarFuncion(final int id, final String sql) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                llamarWS(sql);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs after llamarWS returns, whether it succeeded or failed; the listener tells
                // the two apart through the getters.
                listener.onPostExecuteWS(id);
            }
        }.execute();
    }

    void llamarWS(String sql) {
        HttpURLConnection con = null;
        // Reset first so a failure gives -1 even after an earlier success; wsRespuestaJ keeps
        // whatever it held before.
        wsResultadoInt = -1;
        try {
            // Form-urlencoded body in which every value is URL-encoded as UTF-8 and a null setting
            // is sent empty; for example, sql exec x 'a b' goes as Sql=exec+x+%27a+b%27.
            String datos = "Sql=" + URLEncoder.encode(sql, "UTF-8")
                    + campo("AppName", appName)
                    + campo(CConfiguracion.CLAVEUSUARIO, claveUsuario)
                    + campo(CConfiguracion.SERVIDORBD, config.getString(CConfiguracion.SERVIDORBD))
                    + campo(CConfiguracion.NOMBREBD, config.getString(CConfiguracion.NOMBREBD))
                    + campo(CConfiguracion.USUARIOBD, config.getString(CConfiguracion.USUARIOBD))
                    + campo(CConfiguracion.CLAVEBD, config.getString(CConfiguracion.CLAVEBD));
            URL url = new URL("http://" + config.getString(CConfiguracion.SERVIDORWS) + ":"
                    + config.getInt(CConfiguracion.PUERTOWS) + "/" + config.getString(CConfiguracion.URLWS));
            con = (HttpURLConnection) url.openConnection();
            // Allows 15 s to connect and 60 s to read; a timeout is an IOException and becomes the
            // communication error below.
            con.setConnectTimeout(15000);
            con.setReadTimeout(60000);
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream os = con.getOutputStream();
            os.write(datos.getBytes("UTF-8"));
            os.close();

            int codigo = con.getResponseCode();
            // Codes of 400 and above carry their body on the error stream, where getInputStream
            // would throw; leer accepts a null stream.
            String respuesta = leer(codigo < 400 ? con.getInputStream() : con.getErrorStream());
            // Any code but 200 is a failure, including other 2xx codes, and its body goes into the
            // message.
            if (codigo != HttpURLConnection.HTTP_OK) {
                wsResultadoStr = "Error del servicio " + codigo + ": " + respuesta;
                return;
            }
            // A body that is not a JSON array throws JSONException, which is reported as a
            // communication error.
            wsRespuestaJ = new JSONArray(respuesta);
            wsResultadoInt = wsRespuestaJ.length();
            wsResultadoStr = "";
        } catch (IOException | JSONException e) {
            wsResultadoStr = "Error de comunicacion: " + e.getMessage();
        } finally {
            // Runs on every path, including the early return for a bad status.
            if (con != null) con.disconnect();
        }
    }

    private static String campo(String nombre, String valor) throws IOException {
        return "&" + nombre + "=" + URLEncoder.encode(valor == null ? "" : valor, "UTF-8");
    }

    private static String leer(InputStream is) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (is != null) {
            byte[] buf = new byte[8192];
            for (int n; (n = is.read(buf)) > 0; ) b.write(buf, 0, n);
            is.close();
        }
        // Decodes only once the whole body is in memory, so a UTF-8 character split across two
        // reads still comes out whole.
        return b.toString("UTF-8");
    }

    public JSONArray getWsRespuestaJ() {
        return wsRespuestaJ;
    }

    public int getWsResultadoInt() {
        return wsResultadoInt;
    }

    public String getWsResultadoStr() {
        return wsResultadoStr;
    }
}
