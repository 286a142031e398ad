/*
 * Serves generated reports as files through the OmniFaces FileServlet. For each request, getFile
 * builds a ReportDescriptor from the identifiant, type and json parameters. getBytes then checks
 * the identifier and type and asks the report server over HTTP for the rendered bytes, which are
 * written to a temporary file that the parent class streams back. The server is chosen once in
 * init from the current Environment; if none matches, no request gets a file.
 */
package ci.gouv.dgbf.extension.client.report.viewer;

import ci.gouv.dgbf.extension.core.CollectionHelper;
import ci.gouv.dgbf.extension.core.FileHelper;
import ci.gouv.dgbf.extension.core.StringHelper;
import ci.gouv.dgbf.extension.core.URIBuilder;
import ci.gouv.dgbf.extension.environment.Environment;

import jakarta.inject.Inject;
import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.omnifaces.servlet.FileServlet;

@WebServlet(ReportServlet.URL_PATTERN)
public class ReportServlet extends FileServlet implements Serializable {

	private static final Logger LOGGER = Logger.getLogger(ReportServlet.class.getName());

	public static final String PATH = "/ci_gouv_dgbf_report";
	public static final String URL_PATTERN = PATH+"/*";
	
	/**
	 * Holds the report server for each environment. An environment missing from this map leaves
	 * init without a server.
	 */
	static final Map<Environment, Server> JASPER_SERVER = new HashMap<>();

	static {
		JASPER_SERVER.putAll(Map.of(
				Environment.DEV, new Server("10.3.94.11", 8001)
				,Environment.PREPROD, new Server("10.3.94.11", 8002)
				,Environment.PROD, new Server("10.3.4.24", 8080)
				));
	}

	@Inject public FileHelper fileHelper;
	@Inject public StringHelper stringHelper;
	@Inject public CollectionHelper collectionHelper;

	
	HttpClient httpClient;
	
	public String scheme;
	public String host;
	public String path;
	public Integer port;
	public String username;
	public String password;

	private Server server;
	
	@Override
	public void init() throws ServletException {
		super.init();
		
		server = JASPER_SERVER.get(Environment.getCurrent());
		if(server == null) {
			LOGGER.warning(String.format("Aucun serveur d'état trouvé pour l'environnement %s", Environment.getCurrent()));
		} else {
			scheme = "http";
			// Host and port already set on the fields are kept. Otherwise the report.server.host
			// and report.server.port system properties win over the map entry. For example,
			// -Dreport.server.port=9000 gives 9000, while a missing or non-numeric port falls back
			// to the server's port.
			if(host == null)
				host = System.getProperty("report.server.host", server.host);
			if(port == null)
				port = Integer.getInteger("report.server.port", server.port);
			path = "jasperserver/rest_v2/reports";
			username= "jasperadmin";
			password = "<password>";
			LOGGER.config(String.format("Serveur d'état : %s://%s:%s/%s", scheme,host,port,path));
		}
	}
	
	@Override
	protected File getFile(HttpServletRequest request) {
		// Returning null gives FileServlet no file to send. This happens when no server was
		// configured or when any step of getBytes fails.
		if(server == null)
			return null;
		final ReportDescriptor descriptor = instantiateDescriptor(request);
		final byte[] bytes = getBytes(descriptor);
		if(bytes == null)
			return null;
		// The temporary file is named etat plus the requested type, e.g. etat.pdf.
		final File file = fileHelper.writeToTemporaryFile(bytes, descriptor.fileName+"."+descriptor.fileType);
		LOGGER.fine(String.format("Contenu ecrit dans le fichier temporaire : %s", file));
		return file;
	}

	private ReportDescriptor instantiateDescriptor(HttpServletRequest request) {		
		return ReportDescriptor.newBuilder().identifier(request.getParameter(PARAMETER_IDENTIFIER))
				.fileType(request.getParameter(PARAMETER_FILE_TYPE))
				.parametersAsJson(request.getParameter(PARAMETER_PARAMETERS_AS_JSON))
				.build();
	}
	
	private URI buildURI(ReportDescriptor descriptor) {
		// The request path is the reports path followed by identifier.type, e.g. budget.pdf. Each
		// descriptor parameter then becomes a query value, and the credentials are appended last.
		URIBuilder uriBuilder = new URIBuilder().scheme(scheme).host(host).port(port).paths(List.of(path,descriptor.identifier+"."+descriptor.fileType))
				.stringHelper(stringHelper).collectionHelper(collectionHelper);
		if(descriptor.parameters != null)
			descriptor.parameters.forEach((k,v) -> uriBuilder.queryValue(k, v));
		uriBuilder.queryValue("j_username", username);
		uriBuilder.queryValue("j_password", password);
		return uriBuilder.build();
	}
	
	/* Identifier segments and the file type must not move out of the reports path or the temporary folder */
	private static boolean hasAllowedPath(ReportDescriptor descriptor) {
		if(descriptor.fileType != null) {
			// A type of pdf passes. One like ..%2fx fails, as does any percent sign left after %2e
			// is decoded.
			final String fileType = descriptor.fileType.replaceAll("(?i)%2e", ".");
			if(fileType.contains("/") || fileType.contains("\\") || fileType.contains("..") || fileType.contains("%"))
				return false;
		}
		if(descriptor.identifier != null) {
			// Encoded dots and slashes are decoded before splitting, so they cannot hide a dot
			// segment. For example, a/%2E%2E/b becomes a/../b, whose segment .. is rejected, while
			// a.b passes because no segment is exactly . or ..; a backslash also counts as a
			// separator.
			final String identifier = descriptor.identifier.replaceAll("(?i)%2e", ".").replaceAll("(?i)%2f", "/").replaceAll("(?i)%5c", "/");
			for(String segment : identifier.split("[/\\\\]", -1))
				if(".".equals(segment.trim()) || "..".equals(segment.trim()))
					return false;
		}
		return true;
	}
	
	/* The query carries the credentials, so it is left out of log messages */
	private static String withoutQuery(URI uri) {
		return uri == null ? null : uri.getScheme()+"://"+uri.getRawAuthority()+uri.getRawPath();
	}
	
	public byte[] getBytes(ReportDescriptor descriptor) {
		if(!hasAllowedPath(descriptor)) {
			LOGGER.warning(String.format("Identifiant ou type d'état non valide : %s", descriptor));
			return null;
		}
		final URI uri = buildURI(descriptor);
		final HttpResponse<byte[]> response;
		try {
			response = getResponse(uri);
			if(response == null) {
				LOGGER.severe(String.format("La réponse est nulle. %s", withoutQuery(uri)));
				return null;
			}
			// Any status of 300 or more, redirects included, counts as failure and yields null.
			if(response.statusCode()>=300) {
				LOGGER.severe(String.format("Le code de retour (%s) n'est pas un code de succès. %s",response.statusCode(),withoutQuery(uri)));
				return null;
			}
		}catch (Exception exception) {			
			// Send failures are logged without the query and turned into null, so getFile ends
			// with no file.
			LOGGER.severe(String.format("Une erreur est survenue lors de l'obtention du binaire de l'état à l'adresse %s. %s", withoutQuery(uri),exception.getMessage()));
			return null;
		}
		final byte[] bytes = response.body();
		if(bytes == null) {
			LOGGER.warning(String.format("Le résultat est nul : %s", descriptor));
			return null;
		}
		LOGGER.fine(String.format("Bytes obtenus : nombre = %s", bytes.length));
		return bytes;
	}
	
	HttpResponse<byte[]> getResponse(URI uri) throws IOException,InterruptedException {
		// The client is built on the first call and reused afterwards. The Accept header asks for
		// the raw binary body.
		if(httpClient == null) {
			httpClient = HttpClient.newHttpClient();
			LOGGER.info("Http client has been created.");
		}
		return httpClient.send(HttpRequest.newBuilder(uri).header("Accept", "application/octet-stream").GET().build(), HttpResponse.BodyHandlers.ofByteArray());
	}
	
	public static final String PARAMETER_IDENTIFIER = "identifiant";
	public static final String PARAMETER_PARAMETERS_AS_JSON = "json";
	
	public static final String PARAMETER_FILE_TYPE = "type";
	
	/**
	 * Host and port pair of one report server; toString gives host:port.
	 */
	static class Server implements Serializable {
		
		String host;
		Integer port;
		
		@Override
		public String toString() {
			return String.format("%s:%s", host,port);
		}
		
		public Server(String host, Integer port) {
			super();
			this.host = host;
			this.port = port;
		}
	}
}
