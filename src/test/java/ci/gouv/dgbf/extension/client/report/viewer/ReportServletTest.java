/*
 * Tests ReportServlet.getFile against the stub report server, which is started once as a separate
 * Java process. Each test builds its servlet through servlet(), which writes the system
 * properties, wires plain helpers and records every URI the servlet sends. Requests are Mockito
 * mocks that answer only the three parameter names.
 */
package ci.gouv.dgbf.extension.client.report.viewer;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import ci.gouv.dgbf.extension.core.CollectionHelper;
import ci.gouv.dgbf.extension.core.FileHelper;
import ci.gouv.dgbf.extension.core.StringHelper;

import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReportServletTest {

	static Process reportServer;
	static String port;
	final List<URI> sent = new ArrayList<>();

	@BeforeAll
	static void startReportServer() throws IOException {
		// Port 0 lets the stub pick a free port; its report folder is the relative path stubs, so
		// the test must run from the project root.
		reportServer = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "stubs/ReportServer.java", "0", "stubs").start();
		final String line = new BufferedReader(new InputStreamReader(reportServer.getInputStream())).readLine();
		// The stub prints one line ending in its port after the server has started, so reading
		// that line also waits for the server to be ready.
		port = line.substring(line.lastIndexOf(' ')+1);
	}

	@AfterAll
	static void stopReportServer() {
		reportServer.destroy();
		// servlet() sets the environment property, so it is cleared here to keep it from reaching
		// other test classes.
		System.clearProperty("environment");
	}

	ReportServlet servlet(String environment, String port) throws Exception {
		if(environment == null)
			System.clearProperty("environment");
		else
			System.setProperty("environment", environment);
		System.setProperty("report.server.host", "localhost");
		System.setProperty("report.server.port", port);
		// The anonymous subclass checks the host and records each URI before delegating, so tests
		// can count the requests that actually go out.
		final ReportServlet servlet = new ReportServlet() {
			@Override
			HttpResponse<byte[]> getResponse(URI uri) throws IOException, InterruptedException {
				assertEquals("localhost", uri.getHost());
				sent.add(uri);
				return super.getResponse(uri);
			}
		};
		servlet.fileHelper = new FileHelper();
		servlet.stringHelper = new StringHelper();
		servlet.collectionHelper = new CollectionHelper();
		// Properties and helpers are all in place before init is called.
		servlet.init();
		return servlet;
	}

	static HttpServletRequest request(String identifier, String type, String json) {
		final HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getParameter(ReportServlet.PARAMETER_IDENTIFIER)).thenReturn(identifier);
		when(request.getParameter(ReportServlet.PARAMETER_FILE_TYPE)).thenReturn(type);
		when(request.getParameter(ReportServlet.PARAMETER_PARAMETERS_AS_JSON)).thenReturn(json);
		return request;
	}

	@Test
	void getFile_servesTheReportWithItsParameters() throws Exception {
		// The stub replaces $P{exercice} and $P{section} in the report file with the JSON values,
		// so the expected text proves that the parameters reached the server.
		final File file = servlet("dev", port).getFile(request("/reports/budget/execution", "pdf", "{\"exercice\":2026,\"section\":\"Santé & population\"}"));
		assertEquals("etat.pdf", file.getName());
		assertEquals("Exécution du budget\nExercice : 2026\nSection : Santé & population\n", Files.readString(file.toPath()));
	}

	@Test
	void getFile_givesNoFile_onErrors() throws Exception {
		final ReportServlet servlet = servlet("DEV", port);
		assertNull(servlet.getFile(request("/reports/../budget/execution", "pdf", null)));
		assertNull(servlet.getFile(request("/reports/budget/execution", "pdf/x", null)));
		// A path containing .. and a type containing a slash are refused before any request is
		// made, so sent stays empty.
		assertTrue(sent.isEmpty());
		// An unknown report is sent, the stub answers 404, and getFile gives null.
		assertNull(servlet.getFile(request("/reports/budget/inconnu", "pdf", null)));
		assertEquals(1, sent.size());
		final String closedPort;
		// Binding port 0 and then closing the socket yields a port that most likely has no
		// listener, which provokes a connection failure.
		try(ServerSocket socket = new ServerSocket(0)) {
			closedPort = String.valueOf(socket.getLocalPort());
		}
		assertNull(servlet("DEV", closedPort).getFile(request("/reports/budget/execution", "pdf", null)));
		assertNull(servlet(null, port).getFile(request("/reports/budget/execution", "pdf", null)));
		// Across the closed-port call and the call with no environment, sent grows by exactly one.
		assertEquals(2, sent.size());
	}
}
