/*
 * Opens a report in a new browser window during a Faces request. open builds a relative URL to
 * ReportServlet carrying the report identifier and file type, then has PrimeFaces run a
 * window.open script on the client. The OpenArguments overload unpacks a fluent argument holder
 * into the same call.
 */
package ci.gouv.dgbf.extension.client.report.viewer;

import ci.gouv.dgbf.extension.core.StringHelper;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.faces.context.FacesContext;
import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;

import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import org.primefaces.PrimeFaces;

@ApplicationScoped
public class ViewerController implements Serializable {
	
	private static final Logger LOGGER = Logger.getLogger(ViewerController.class.getName());
	
	@Inject StringHelper stringHelper;

	public String open(String reportIdentifier,String fileType,String windowName) {
		// A blank identifier is refused before anything else. fileType and windowName go through
		// defaultToIfBlank, with pdf and etat as fallbacks.
		if(stringHelper.isBlank(reportIdentifier))
			throw new IllegalArgumentException("L'identifiant de l'état est obligatoire");
		fileType = stringHelper.defaultToIfBlank(fileType, "pdf");
		windowName = stringHelper.defaultToIfBlank(windowName, "etat");
		String url;
		{
			final HttpServletRequest httpServletRequest = (HttpServletRequest)FacesContext.getCurrentInstance().getExternalContext().getRequest();
			// Both values are URL-encoded. With context path /app and identifier budget/annuel,
			// the URL is /app/ci_gouv_dgbf_report?identifiant=budget%2Fannuel&type=pdf, and no
			// json parameter is added.
			url = String.format("%s%s?%s=%s&%s=%s"
					, httpServletRequest.getContextPath(), ReportServlet.PATH
					,ReportServlet.PARAMETER_IDENTIFIER,URLEncoder.encode(reportIdentifier, StandardCharsets.UTF_8)
					,ReportServlet.PARAMETER_FILE_TYPE,URLEncoder.encode(fileType, StandardCharsets.UTF_8)
					);
		}
		String params = "scrollbars=no,resizable=no,status=no,location=no,toolbar=no,menubar=no;";
		String script = String.format("window.open('%s','%s','%s');", url,windowName,params);
		// The script is both queued for the current response and returned to the caller.
		PrimeFaces.current().executeScript(script);
		LOGGER.fine(String.format("Afficheur d'état ouvert. url = %s", url));
		return script;
	}
	
	public String open(OpenArguments openArguments) {
		if(openArguments == null)
			throw new IllegalArgumentException("L'argument est obligatoire");
		return open(openArguments.reportIdentifier,openArguments.fileType,openArguments.windowName);
	}
	
	public static class OpenArguments implements Serializable {
		public String reportIdentifier;
		public String fileType;
		public String windowName;
		public OpenArguments reportIdentifier(String value) {this.reportIdentifier = value;return this;}
		public OpenArguments fileType(String value) {this.fileType = value;return this;}
		public OpenArguments windowName(String value) {this.windowName = value;return this;}
	}
	
}
