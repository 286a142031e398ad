/*
 * Tests ViewerController.open inside a simulated JSF request. For each test,
 * FacesContext.getCurrentInstance is mocked statically to return a deep-stubbed context whose
 * request has the context path /app. The tests check the window.open script that open returns,
 * that the same script is queued with PrimeFaces, and the defaults and rejections applied to blank
 * input.
 */
package ci.gouv.dgbf.extension.client.report.viewer;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import ci.gouv.dgbf.extension.core.StringHelper;

import jakarta.faces.context.FacesContext;
import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.primefaces.context.PrimeRequestContext;

class ViewerControllerTest {

	/**
	 * Deep stubs let getExternalContext().getRequest() be stubbed in one chain, and the real map
	 * returned for attributes keeps values stored in the context between calls.
	 */
	final FacesContext context = mock(FacesContext.class, RETURNS_DEEP_STUBS);
	final ViewerController controller = new ViewerController();
	MockedStatic<FacesContext> faces;

	@BeforeEach
	void enterFacesRequest() {
		final HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getContextPath()).thenReturn("/app");
		when(context.getExternalContext().getRequest()).thenReturn(request);
		when(context.getAttributes()).thenReturn(new HashMap<>());
		faces = mockStatic(FacesContext.class);
		faces.when(FacesContext::getCurrentInstance).thenReturn(context);
		controller.stringHelper = new StringHelper();
	}

	@AfterEach
	void leaveFacesRequest() {
		// The static mock is bound to the thread and must be closed, or the next mockStatic in the
		// same thread fails.
		faces.close();
	}

	@Test
	void open_queuesTheWindowScript() {
		final String script = controller.open(new ViewerController.OpenArguments().reportIdentifier("/reports/budget/exécution 2026").fileType("xlsx").windowName("budget"));
		// In the query the identifier is form-encoded, so slashes become %2F, é becomes %C3%A9 and
		// the space becomes +.
		assertEquals("window.open('/app/ci_gouv_dgbf_report?identifiant=%2Freports%2Fbudget%2Fex%C3%A9cution+2026&type=xlsx','budget','scrollbars=no,resizable=no,status=no,location=no,toolbar=no,menubar=no;');", script);
		assertEquals(List.of(script), PrimeRequestContext.getCurrentInstance(context).getScriptsToExecute());
	}

	@Test
	void open_defaultsTypeAndWindow_andRejectsMissingIdentifier() {
		// A blank type falls back to pdf and a null window name falls back to etat.
		assertTrue(controller.open("/reports/budget/execution", " ", null).contains("type=pdf','etat'"));
		// A blank identifier and null arguments are both rejected with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> controller.open(" ", "pdf", "etat"));
		assertThrows(IllegalArgumentException.class, () -> controller.open(null));
	}
}
