// Stand-in for the company's web service and its SQL Server database, which can't be had here.
// Plain JDK. Run: java stubs/WsRadecStub.java [port] [folder]  (port 8081, folder "." by default)
// It takes the app's POST (form field Sql), runs the two procedures the app calls and answers
// the rows as a JSON array; any other SQL gets HTTP 500 with the reason.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WsRadecStub {

    static final Pattern EXEC = Pattern.compile("(?is)\\s*exec\\s+dbo\\.(\\w+)\\s*(.*)");
    static final Pattern VALOR = Pattern.compile("'([^']*)'|([^,\\s]+)");
    static final Map<String, BigDecimal> KILOMETRAJES = new ConcurrentHashMap<>();
    static Path carpeta;

    public static void main(String[] args) throws IOException {
        int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        carpeta = Files.createDirectories(Paths.get(args.length > 1 ? args[1] : "."));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        server.createContext("/", WsRadecStub::atender);
        server.start();
        System.out.println("WsRadecStub on 127.0.0.1:" + puerto + ", images in " + carpeta.toAbsolutePath());
    }

    static void atender(HttpExchange ex) throws IOException {
        int codigo = 200;
        String respuesta;
        try {
            String sql = null;
            String cuerpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String par : cuerpo.split("&"))
                if (par.startsWith("Sql=")) sql = URLDecoder.decode(par.substring(4), "UTF-8");
            respuesta = ejecutar(sql == null ? "" : sql);
        } catch (Exception e) {
            codigo = 500;
            respuesta = e.getMessage();
        }
        byte[] b = respuesta.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", codigo == 200 ? "application/json" : "text/plain");
        ex.sendResponseHeaders(codigo, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    static String ejecutar(String sql) throws IOException {
        Matcher m = EXEC.matcher(sql);
        if (!m.matches()) throw new IllegalArgumentException("Not an exec of a procedure: " + sql);
        List<String> v = new ArrayList<>();
        Matcher mv = VALOR.matcher(m.group(2));
        while (mv.find()) v.add(mv.group(1) != null ? mv.group(1) : mv.group(2));
        while (v.size() < 6) v.add("");
        String pos = v.get(1), posicion = v.get(0) + "_" + pos;
        BigDecimal km = v.get(2).isEmpty() ? BigDecimal.ZERO : new BigDecimal(v.get(2));

        if (m.group(1).equalsIgnoreCase("AplicaKilometraje")) {
            if (km.signum() <= 0) return fila(0, "El kilometraje debe ser mayor a cero");
            KILOMETRAJES.put(posicion, km);
            return fila(1, "Kilometraje " + km.toPlainString() + " aplicado a la posicion " + pos);
        }
        if (m.group(1).equalsIgnoreCase("EnviarDatosExtra")) {
            List<String> guardado = new ArrayList<>();
            if (km.signum() > 0) {
                KILOMETRAJES.put(posicion, km);
                guardado.add("Kilometraje " + km.toPlainString());
            }
            String[] campos = {"Foto", "Foto2", "Firma"};
            for (int i = 0; i < campos.length; i++) {
                if (v.get(3 + i).trim().isEmpty()) continue;
                byte[] imagen = Base64.getMimeDecoder().decode(v.get(3 + i));
                Files.write(carpeta.resolve(posicion + "_" + campos[i] + ".jpg"), imagen);
                guardado.add(campos[i]);
            }
            if (guardado.isEmpty()) return fila(0, "No se recibieron datos para la posicion " + pos);
            return fila(guardado.size(), String.join(", ", guardado) + " guardados para la posicion " + pos);
        }
        throw new IllegalArgumentException("Unknown procedure: " + m.group(1));
    }

    static String fila(int resultado, String descripcion) {
        return "[{\"Resultado\": " + resultado + ", \"Descripcion\": \""
                + descripcion.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}]";
    }
}
