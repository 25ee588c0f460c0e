/*
 * Stand-in for the networks server that MapaWifi and BaseDatosOffline ask, which can't be had:
 * GET /prueba_app_engine?accion=recibir&latitud=&longitud=&diflatitud=&diflongitud= answers a
 * <red> element with <name>, <latitude> and <longitude> for each network of its data file inside
 * latitud±diflatitud and longitud±diflongitud, and "URL no válida" to a missing or non-numeric
 * parameter. It listens on port 80 of loopback, since the app's URLs carry no port; the app's host
 * names reach it through stubs/hosts. Alone: java -cp target/classes servidor.ServidorRedes
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServidorRedes {

    public static final String REDES = "stubs/servidor/redes.csv";

    public static HttpServer iniciar(String fichero) throws IOException {
        final List<String[]> redes = new ArrayList<String[]>();
        for (String linea : Files.readAllLines(Paths.get(fichero), StandardCharsets.UTF_8)) {
            if (!linea.startsWith("#") && !linea.trim().isEmpty()) redes.add(linea.split(";"));
        }
        HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        servidor.createContext("/prueba_app_engine", new HttpHandler() {
            public void handle(HttpExchange peticion) throws IOException {
                byte[] respuesta = responder(peticion.getRequestURI().getRawQuery(), redes)
                        .getBytes(StandardCharsets.UTF_8);
                peticion.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
                peticion.sendResponseHeaders(200, respuesta.length);
                OutputStream salida = peticion.getResponseBody();
                salida.write(respuesta);
                salida.close();
            }
        });
        servidor.start();
        return servidor;
    }

    static String responder(String consulta, List<String[]> redes) {
        Map<String, String> parametros = new HashMap<String, String>();
        if (consulta != null) {
            for (String par : consulta.split("&")) {
                int igual = par.indexOf('=');
                if (igual > 0) parametros.put(par.substring(0, igual),
                        URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
            }
        }
        double latitud, longitud, difLatitud, difLongitud;
        try {
            latitud = Double.parseDouble(parametros.get("latitud"));
            longitud = Double.parseDouble(parametros.get("longitud"));
            difLatitud = Double.parseDouble(parametros.get("diflatitud"));
            difLongitud = Double.parseDouble(parametros.get("diflongitud"));
        } catch (NullPointerException | NumberFormatException e) {
            return "URL no válida";
        }
        if (!"recibir".equals(parametros.get("accion"))) return "URL no válida";

        StringBuilder xml = new StringBuilder("<redes>");
        for (String[] red : redes) {
            double lat = Double.parseDouble(red[1]);
            double lon = Double.parseDouble(red[2]);
            if (Math.abs(lat - latitud) <= difLatitud && Math.abs(lon - longitud) <= difLongitud) {
                xml.append("<red><name>").append(red[0].replace("&", "&amp;").replace("<", "&lt;"))
                        .append("</name><latitude>").append(red[1])
                        .append("</latitude><longitude>").append(red[2]).append("</longitude></red>");
            }
        }
        return xml.append("</redes>").toString();
    }

    public static void main(String[] args) throws IOException {
        iniciar(args.length > 0 ? args[0] : REDES);
    }
}
