/*
 * Remplaçant du serveur d'états (JasperReports Server, API REST v2), pour essayer et tester la bibliothèque sur cette machine.
 * Il ne produit aucun PDF : à GET /jasperserver/rest_v2/reports/<URI de l'état>.<type>?<paramètres>&j_username=…&j_password=…
 * il répond le texte du fichier <dossier des états>/<URI de l'état>, où chaque $P{nom} prend la valeur du paramètre nom.
 * Démarrage : java stubs/ReportServer.java <port> <dossier des états>
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class ReportServer {

	static final String PATH = "/jasperserver/rest_v2/reports/";

	public static void main(String[] arguments) throws Exception {
		final Path folder = Path.of(arguments[1]).toAbsolutePath().normalize();
		final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(arguments[0])), 0);
		server.createContext(PATH, exchange -> {
			final Map<String, String> parameters = new HashMap<>();
			final String query = exchange.getRequestURI().getRawQuery();
			if(query != null)
				for(String pair : query.split("&")) {
					final String[] nameAndValue = pair.split("=", 2);
					parameters.put(decode(nameAndValue[0]), nameAndValue.length > 1 ? decode(nameAndValue[1]) : "");
				}
			final Path file = folder.resolve(exchange.getRequestURI().getPath().substring(PATH.length()).replaceFirst("\\.[^./]*$", "")).normalize();
			byte[] body = new byte[0];
			int status = 200;
			if(isBlank(parameters.get("j_username")) || isBlank(parameters.get("j_password")))
				status = 401;
			else if(!file.startsWith(folder) || !Files.isRegularFile(file))
				status = 404;
			else {
				String text = Files.readString(file);
				for(Map.Entry<String, String> parameter : parameters.entrySet())
					text = text.replace("$P{"+parameter.getKey()+"}", parameter.getValue());
				body = text.getBytes(StandardCharsets.UTF_8);
			}
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("Serveur d'états à l'écoute sur le port "+server.getAddress().getPort());
	}

	static String decode(String value) {
		return URLDecoder.decode(value, StandardCharsets.UTF_8);
	}

	static boolean isBlank(String value) {
		return value == null || value.isBlank();
	}
}
