package ci.gouv.dgbf.extension.core;

import jakarta.enterprise.context.ApplicationScoped;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/**
 * Outils sur les fichiers
 */
@ApplicationScoped
public class FileHelper implements Serializable {

	/* Le fichier porte exactement le nom donné : il est écrit dans un nouveau dossier temporaire */
	public File writeToTemporaryFile(byte[] bytes, String name) {
		try {
			return Files.write(Files.createTempDirectory("etat").resolve(name), bytes).toFile();
		} catch (IOException exception) {
			throw new UncheckedIOException(exception);
		}
	}
}
