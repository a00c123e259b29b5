package belvanix;

import belvanix.model.Application;
import belvanix.model.FileSystem;
import belvanix.model.Model;
import belvanix.model.OperatingSystem;
import belvanix.script.Script;

import common.system.GenericFile;
import common.system.jfx.JavaFxHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;

/**
 * A project folder made by a test, loaded as belvanix.Main loads it, in this JVM or in a new one.
 */
public class TestProject {

	public final Path dir;

	public TestProject() throws IOException {
		this(Files.createTempDirectory("belvanix"));
	}

	public TestProject(Path dir) {
		this.dir = dir;
	}

	/** A copy of the README's example project. */
	public static TestProject example() throws IOException {
		TestProject project = new TestProject();
		FileUtils.copyDirectory(new File("example"), project.dir.toFile(), file -> !file.getName().equals("cache"));
		return project;
	}

	public Path write(String relative, String content) throws IOException {
		Path path = dir.resolve(relative);
		Files.createDirectories(path.getParent());
		return Files.writeString(path, content);
	}

	public String read(String relative) throws IOException {
		return Files.readString(dir.resolve(relative));
	}

	public String path(String relative) {
		return dir.resolve(relative).toString();
	}

	/** Loads the project file (and the directory file, if any) in this JVM, as Main does. */
	public Model load(String projectFile, String directoryFile) throws Exception {
		JavaFxHelper.forceInitialization();
		OperatingSystem.get();
		FileSystem.get().addProjectRoot(path(projectFile));
		Application.get().setMainClass(Main.class);
		Model model = new Model().setModelFile(new GenericFile(path(projectFile)));
		if (directoryFile != null)
			model.setDirectoryFile(new GenericFile(path(directoryFile)));
		Script.get().add(model);
		model.load();
		return model;
	}

	public Model load(String projectFile) throws Exception {
		return load(projectFile, null);
	}

	/** Exit code and output (stdout then stderr) of a run in a new JVM. */
	public static class Run {
		public int exit;
		public String out;
	}

	/** Runs belvanix.Main in a new JVM, from the project folder. */
	public Run main(String... args) throws Exception {
		return java(Main.class, args);
	}

	public Run java(Class<?> mainClass, String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(
			System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), mainClass.getName()));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).directory(dir.toFile())
			.redirectOutput(dir.resolve("run.out").toFile()).redirectError(dir.resolve("run.err").toFile()).start();
		if (!process.waitFor(2, TimeUnit.MINUTES))
			process.destroyForcibly();
		Run run = new Run();
		run.exit = process.exitValue();
		run.out = read("run.out") + read("run.err");
		return run;
	}

	/** Waits up to 20 s for the condition, as the commands run on a JavaFX Service. */
	public static boolean eventually(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		return condition.getAsBoolean();
	}

}
