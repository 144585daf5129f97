/*
 * Tests one part's plugin jar end to end: start copies the jar into plugins/ of a temporary
 * folder, builds a single StandInProxy that loads and enables it, and keeps the config.yml found
 * afterwards. The PER_CLASS lifecycle lets that non-static @BeforeAll fill fields shared by every
 * test, so all tests in a class run against one proxy and one data folder. Each test feeds console
 * lines through run and compares what senders received. After each test, reset makes everyone
 * leave, writes the kept config back and reloads it, so no test sees another's players or
 * settings. Subclasses only name the jar.
 */
package com.belmevia.bcountrygreeting;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belmevia.standin.StandInProxy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import net.md_5.bungee.api.connection.ProxiedPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each job of a part, run as a user does: the part's jar in plugins/ of a fresh folder, loaded and
 * enabled by the stand-in proxy, and driven by its console lines.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class PluginScenario {

	/**
	 * Collects everything the proxy prints; run clears it first, so each call returns only the
	 * output of its own lines.
	 */
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private StandInProxy proxy;
	private Path jar;
	private Path data;
	private Path config;
	/**
	 * The config.yml as first found, before any test edits it; reset writes it back byte for byte.
	 */
	private byte[] shippedConfig;

	/** The part's plugin jar, relative to the tests module. */
	abstract String jar();

	@BeforeAll
	void start(@TempDir Path folder) throws IOException {
		jar = Files.createDirectories(folder.resolve("plugins")).resolve("BCountryGreeting.jar");
		Files.copy(Path.of(jar()), jar);
		proxy = new StandInProxy(folder.toFile(), new PrintStream(printed, true, UTF_8));
		data = folder.resolve("plugins/BCountryGreeting");
		config = data.resolve("config.yml");
		// Read only after the proxy constructor has enabled the plugin, so config.yml must exist
		// by then or start fails with NoSuchFileException.
		shippedConfig = Files.readAllBytes(config);
	}

	/** Everyone leaves and the shipped config.yml is loaded again. */
	@AfterEach
	void reset() throws IOException {
		// Copies the players first: leave removes from the map behind the unmodifiable view, so
		// iterating the view directly would fail with ConcurrentModificationException.
		for (ProxiedPlayer player : new ArrayList<>(proxy.getPlayers())) run("leave " + player.getName());
		Files.write(config, shippedConfig);
		// Without this reload the plugin would keep whatever configuration the last test loaded.
		run("bcountryreload");
	}

	/** Runs console lines; returns what players and the console received, in order. */
	private List<String> run(String... lines) {
		printed.reset();
		for (String line : lines) proxy.line(line);
		// Log records print as "LEVEL: ..." and failures as "error: ...", so keeping lines that
		// start with "[" leaves only messages to players or the console and kick notices, such as
		// "[Ann] §cBob has disconnected.".
		return printed.toString(UTF_8).lines().filter(l -> l.startsWith("[")).collect(Collectors.toList());
	}

	/** Replaces text in config.yml on disk. */
	private void configure(String from, String to) throws IOException {
		String text = Files.readString(config);
		// Fails with the searched text as message, so a change in the shipped config shows which
		// replacement no longer applies.
		assertTrue(text.contains(from), from);
		Files.writeString(config, text.replace(from, to));
	}

	@Test
	void enableCopiesDataAndRegistersReload() throws IOException {
		try (JarFile plugin = new JarFile(jar.toFile())) {
			for (String name : new String[] { "GeoIP.dat", "config.yml" })
				assertArrayEquals(plugin.getInputStream(plugin.getEntry(name)).readAllBytes(), Files.readAllBytes(data.resolve(name)), name);
		}
		assertEquals(List.of("[console] Reloaded configuration successfully."), run("bcountryreload"));
	}

	@Test
	void joinGreetsEveryoneOnceWithCountryAndIpForShowip() throws IOException {
		run("join Ann 81.2.69.142 5");
		assertEquals(List.of("[Ida] §aIda has joined from Germany!", "[Ida] §f( IP: 5.9.0.1 )", "[Ann] §aIda has joined from Germany!"),
				run("join Ida 5.9.0.1 47 bcountrygreeting.showip"));
		assertEquals(List.of("[Bob] §aBob has joined from United Kingdom!", "[Ann] §aBob has joined from United Kingdom!",
				"[Ida] §aBob has joined from United Kingdom!", "[Ida] §f( IP: 81.2.69.142 )"), run("join Bob 81.2.69.142 5"));
		// Relies on Linux /proc: each entry is a descriptor open in this JVM, so one resolving to
		// GeoIP.dat means the database stayed open after the joins.
		for (File fd : new File("/proc/self/fd").listFiles())
			assertFalse(fd.getCanonicalPath().endsWith("GeoIP.dat"), "GeoIP.dat left open");
	}

	@Test
	void joinWithoutTheDatabaseStillGreets() throws IOException {
		// Moved rather than deleted, and moved back in finally, so later tests still find the
		// database.
		Files.move(data.resolve("GeoIP.dat"), data.resolve("GeoIP.dat.away"));
		try {
			assertEquals(List.of("[Dan] §aDan has joined from N/A!"), run("join Dan 5.9.0.1 47"));
		} finally {
			Files.move(data.resolve("GeoIP.dat.away"), data.resolve("GeoIP.dat"));
		}
	}

	@Test
	void staffJoinAndLeaveGetStaffMessages() {
		run("join Ann 81.2.69.142 5");
		assertEquals(List.of("[Sam] §aA staff member has joined!", "[Ann] §aA staff member has joined!"),
				run("join Sam 5.9.0.1 47 bcountrygreeting.staff"));
		assertEquals(List.of("[Ann] §cA staff member has disconnected."), run("leave Sam"));
	}

	@Test
	void leaveIsAnnouncedToTheOthers() {
		run("join Ann 81.2.69.142 5", "join Bob 5.9.0.1 47");
		assertEquals(List.of("[Ann] §cBob has disconnected."), run("leave Bob"));
	}

	@Test
	void anonymousProxyIsKickedUnlessAllowed() throws IOException {
		run("join Ann 81.2.69.142 5");
		assertEquals(List.of("[Ann] §4Warning: Pia tried to connect via proxy!", "[Pia] kicked: No proxy logins allowed.",
				"[Ann] §cPia has disconnected."), run("join Pia 216.151.180.7 4"));
		configure("allow: false", "allow: true");
		run("bcountryreload");
		assertEquals(List.of("[Pia] §aPia has joined from Anonymous Proxy!", "[Ann] §aPia has joined from Anonymous Proxy!"),
				run("join Pia 216.151.180.7 4"));
	}

	@Test
	void csvLogsEachJoinAndLeaveUnlessDisabled() throws Exception {
		configure("csv: true", "csv: false");
		// With csv off, no Zed row may be written; Zed is in the pattern below, so a stray Zed row
		// would make the lists differ.
		run("bcountryreload", "join Zed 5.9.0.1 47", "leave Zed");
		Files.write(config, shippedConfig);
		run("bcountryreload", "join Cy 5.9.0.1 4", "join Di 81.2.69.142 5", "join Ed 5.9.0.1 47", "join Fo 5.9.0.1 340", "leave Di");
		List<String> expected = List.of("C,Cy,5.9.0.1,4,1.7.2-4-5", "C,Di,81.2.69.142,5,1.7.9-10", "C,Ed,5.9.0.1,47,1.8.0-1-2",
				"C,Fo,5.9.0.1,340,unknown", "D,Di,81.2.69.142,5,1.7.9-10");
		List<String> rows = new ArrayList<>();
		// 002 writes its rows on the scheduler's threads; the hour may turn during the run.
		for (long end = System.currentTimeMillis() + 10000; rows.size() < expected.size() && System.currentTimeMillis() < end; Thread.sleep(50)) {
			rows.clear();
			try (DirectoryStream<Path> files = Files.newDirectoryStream(data, "*.csv")) {
				for (Path file : files)
					for (String row : Files.readAllLines(file))
						if (row.matches("[CD],\\d+,(Zed|Cy|Di|Ed|Fo),.*")) rows.add(row.replaceFirst(",\\d+", ""));
			}
		}
		// Rows arrive in thread and file order, so they are sorted; the expected list is already
		// in natural order, C rows by name, then the D row.
		rows.sort(null);
		assertEquals(expected, rows);
	}

	@Test
	void reloadTakesChangedConfigOnlyForHoldersOfThePermission() throws IOException {
		configure("'&a%player% has joined from %country%!'", "'&eHello %player%'");
		// config.yml has changed on disk but is not yet reloaded, so Ann still gets the shipped
		// greeting.
		assertEquals(List.of("[Ann] §aAnn has joined from United Kingdom!"), run("join Ann 81.2.69.142 5"));
		// Ann lacks bcountrygreeting.reload, so the command is refused with the proxy's
		// no_permission text and Bob below still gets the old greeting.
		assertEquals(List.of("[Ann] §cYou may not run this command."), run("cmd Ann bcountryreload"));
		assertEquals(List.of("[Bob] §aBob has joined from Germany!", "[Ann] §aBob has joined from Germany!"), run("join Bob 5.9.0.1 47"));
		run("leave Ann", "leave Bob", "join Rex 5.9.0.1 47 bcountrygreeting.reload");
		assertEquals(List.of("[Rex] Reloaded configuration successfully."), run("cmd Rex bcountryreload"));
		// Cid's new greeting proves that the reload run by Rex, a holder of the permission, took
		// effect.
		assertEquals(List.of("[Cid] §eHello Cid", "[Rex] §eHello Cid"), run("join Cid 5.9.0.1 47"));
	}

	@Test
	void memoryCacheStillResolvesTheCountry() throws IOException {
		configure("keepinmemory: false", "keepinmemory: true");
		run("bcountryreload");
		assertEquals(List.of("[Ida] §aIda has joined from Germany!"), run("join Ida 5.9.0.1 47"));
	}
}
