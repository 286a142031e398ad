/*
 * Fluent builder that collects a scheme, host, optional port, path strings and already-encoded
 * query pairs, then joins them into a URI in build(). Both helpers must be set before build, since
 * it calls them without a null check.
 */
package ci.gouv.dgbf.extension.core;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Constructeur d'URI : chemin joint par des barres obliques simples, chemin et requête encodés
 */
public class URIBuilder {

	private String scheme;
	private String host;
	private Integer port;
	private List<String> paths;
	private final List<String> query = new ArrayList<>();
	private StringHelper stringHelper;
	private CollectionHelper collectionHelper;

	public URIBuilder scheme(String value) {this.scheme = value;return this;}
	public URIBuilder host(String value) {this.host = value;return this;}
	public URIBuilder port(Integer value) {this.port = value;return this;}
	public URIBuilder paths(List<String> value) {this.paths = value;return this;}
	public URIBuilder stringHelper(StringHelper value) {this.stringHelper = value;return this;}
	public URIBuilder collectionHelper(CollectionHelper value) {this.collectionHelper = value;return this;}

	/**
	 * Name and value are encoded at once and kept in call order, so a repeated name adds a second
	 * pair.
	 */
	public URIBuilder queryValue(String name, String value) {
		query.add(encode(name)+"="+encode(value));
		return this;
	}

	public URI build() {
		final StringBuilder builder = new StringBuilder(scheme+"://"+host);
		if(port != null)
			builder.append(":").append(port);
		if(!collectionHelper.isEmpty(paths))
			for(String path : paths)
				for(String segment : path.split("/"))
					if(!stringHelper.isBlank(segment))
						builder.append("/").append(encode(segment));
		if(!collectionHelper.isEmpty(query))
			builder.append("?").append(String.join("&", query));
		return URI.create(builder.toString());
	}

	private static String encode(String value) {
		// URLEncoder writes a space as +, which stands for a space only in a query; %20 is valid
		// in both path and query, so "exécution 2026" becomes ex%C3%A9cution%202026.
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
