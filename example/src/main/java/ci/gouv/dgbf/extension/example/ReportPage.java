/*
 * Request-scoped named bean that holds a report identifier and a file type, both settable through
 * its accessors, and passes them to the injected ViewerController when open() is called.
 */
package ci.gouv.dgbf.extension.example;

import ci.gouv.dgbf.extension.client.report.viewer.ViewerController;

import jakarta.enterprise.context.RequestScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;

/**
 * Page d'exemple : ouvre l'état saisi dans une nouvelle fenêtre
 */
@Named
@RequestScoped
public class ReportPage {

	@Inject ViewerController viewerController;

	/**
	 * Preset report path, used unless the setter replaces it before open runs.
	 */
	private String identifier = "/reports/budget/execution";
	/**
	 * Null until set, and handed to fileType as is.
	 */
	private String type;

	public void open() {
		viewerController.open(new ViewerController.OpenArguments().reportIdentifier(identifier).fileType(type));
	}

	public String getIdentifier() {return identifier;}
	public void setIdentifier(String value) {this.identifier = value;}
	public String getType() {return type;}
	public void setType(String value) {this.type = value;}
}
