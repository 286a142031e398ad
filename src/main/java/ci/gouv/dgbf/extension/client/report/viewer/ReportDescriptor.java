/*
 * Carries what is needed to fetch one report: an identifier, a file type, a file name and string
 * parameters. The nested Builder collects the raw request values, including the parameters as a
 * JSON object string, and build turns that string into the parameter map. newBuilder is the entry
 * point, and toString gives a one-line summary used in log messages.
 */
package ci.gouv.dgbf.extension.client.report.viewer;

import jakarta.json.bind.Jsonb;
import jakarta.json.bind.JsonbBuilder;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Descripteur d'état
 */
public class ReportDescriptor implements Serializable {

	public String identifier;
	public String fileName;
	public String fileType;
	public Map<String, String> parameters;

	@Override
	public String toString() {
		return String.format("%s | %s | %s.%s", identifier,parameters, fileName, fileType);
	}

	public static final String FILE_NAME = "etat";
	
	public static class Builder implements Serializable {
		
		private static final Jsonb JSONB = JsonbBuilder.create();
		
		private String identifier;
		private String fileType;
		private String parametersAsJson;
		
		public Builder identifier(String value) {
			this.identifier = value;
			return this;
		}
		
		public Builder fileType(String value) {
			this.fileType = value;
			return this;
		}
		
		public Builder parametersAsJson(String value) {
			this.parametersAsJson = value;
			return this;
		}
				
		public ReportDescriptor build() {
			ReportDescriptor descriptor = new ReportDescriptor();
			descriptor.identifier = identifier;
			descriptor.fileType = fileType;
			// A null or blank JSON string leaves parameters null. A malformed one makes fromJson
			// throw out of build. Each value becomes its toString text, and a JSON null stays
			// null.
			if(parametersAsJson != null && !parametersAsJson.isBlank()) {
				final Map<String, Object> values = JSONB.fromJson(parametersAsJson, Map.class);
				descriptor.parameters = new HashMap<>();
				values.forEach((name, value) -> descriptor.parameters.put(name, Objects.toString(value, null)));
			}
			// The name is always etat, whatever the identifier.
			descriptor.fileName = FILE_NAME;
			return descriptor;
		}
	}

	public static Builder newBuilder() {
		return new Builder();
	}
}
