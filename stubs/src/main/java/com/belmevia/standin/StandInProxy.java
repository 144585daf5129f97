/*
 * A stand-in for the BungeeCord proxy, not the proxy. It loads the plugin jars in ./plugins with
 * the API's own PluginManager and plays players, the console and the async scheduler from console
 * lines, printing what each receives; it has no network, servers or protocol.
 */
package com.belmevia.standin;

import com.google.common.net.InetAddresses;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * The scheduler answers only runAsync, running the task on a cached thread pool and returning null
 * where BungeeCord returns a ScheduledTask; schedule, cancel and every other scheduler method
 * throw UnsupportedOperationException here.
 */
public class StandInProxy extends ProxyServer {

	private final PrintStream out;
	private final Logger logger = Logger.getLogger(StandInProxy.class.getName());
	private final File pluginsFolder;
	private final PluginManager pluginManager;
	private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
	private final ExecutorService async = Executors.newCachedThreadPool();
	private final TaskScheduler scheduler = only(TaskScheduler.class, "runAsync", a -> {
		async.execute((Runnable) a[1]);
		return null;
	});
	/**
	 * isLogCommands is always false and every other ProxyConfig getter throws, where BungeeCord
	 * answers them from its loaded configuration.
	 */
	private final ProxyConfig config = only(ProxyConfig.class, "isLogCommands", a -> false);
	private final CommandSender console = (CommandSender) new Sender("console", null, null, 0).as(CommandSender.class);

	/**
	 * Becomes the proxy instance, then loads and enables the plugins in folder/plugins. Every log
	 * record and every message to a player or the console is printed to out.
	 */
	public StandInProxy(File folder, PrintStream out) {
		this.out = out;
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			public void publish(LogRecord r) {
				out.println(r.getLevel() + ": " + new SimpleFormatter().formatMessage(r));
				if (r.getThrown() != null) r.getThrown().printStackTrace(out);
			}
			public void flush() {}
			public void close() {}
		});
		setInstance(this);
		pluginsFolder = new File(folder, "plugins");
		pluginsFolder.mkdirs();
		pluginManager = new PluginManager(this);
		pluginManager.detectPlugins(pluginsFolder);
		pluginManager.loadPlugins();
		pluginManager.enablePlugins();
	}

	/** Runs the proxy in the current folder on the lines of standard input. */
	public static void main(String[] args) throws Exception {
		StandInProxy proxy = new StandInProxy(new File("."), new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("end"); ) proxy.line(line);
		proxy.end();
	}

	/**
	 * Runs one console line: join NAME IP PROTOCOL [PERMISSION ...], leave NAME, cmd NAME COMMAND
	 * [ARGS], or else a console command.
	 */
	public void line(String line) {
		String[] word = line.trim().split("\\s+");
		try {
			switch (word[0]) {
				case "":
					break;
				case "join":
					join(word[1], word[2], Integer.parseInt(word[3]), Arrays.copyOfRange(word, 4, word.length));
					break;
				case "leave":
					leave(player(word[1]));
					break;
				case "cmd":
					command(player(word[1]), line.trim().split("\\s+", 3)[2]);
					break;
				default:
					command(console, line.trim());
			}
		} catch (NoSuchElementException e) {
			out.println("error: " + e.getMessage());
		} catch (IndexOutOfBoundsException | IllegalArgumentException e) {
			out.println("error: malformed line: " + line);
		}
	}

	/** Waits for the async tasks, then disables the plugins. */
	public void end() throws InterruptedException {
		async.shutdown();
		async.awaitTermination(1, TimeUnit.MINUTES);
		for (Plugin plugin : pluginManager.getPlugins()) plugin.onDisable();
	}

	private void join(String name, String ip, int protocol, String... permissions) {
		Sender sender = new Sender(name, new HashSet<>(Arrays.asList(permissions)), new InetSocketAddress(InetAddresses.forString(ip), 0), protocol);
		ProxiedPlayer player = (ProxiedPlayer) sender.as(ProxiedPlayer.class);
		players.put(name, player);
		pluginManager.callEvent(new PostLoginEvent(player, null, (result, error) -> {}));
		if (sender.kick != null) {
			out.println("[" + name + "] kicked: " + sender.kick);
			leave(player);
		}
	}

	private void leave(ProxiedPlayer player) {
		((Sender) Proxy.getInvocationHandler(player)).closed = true;
		pluginManager.callEvent(new PlayerDisconnectEvent(player));
		players.remove(player.getName());
	}

	private void command(CommandSender sender, String commandLine) {
		if (!pluginManager.dispatchCommand(sender, commandLine)) out.println("error: unknown command: " + commandLine);
	}

	private ProxiedPlayer player(String name) {
		ProxiedPlayer player = players.get(name);
		if (player == null) throw new NoSuchElementException("unknown player: " + name);
		return player;
	}

	/** A player, with their pending connection, or the console (no address, every permission). */
	private class Sender implements InvocationHandler {
		final String name;
		final Set<String> permissions;
		final InetSocketAddress address;
		final int protocol;
		String kick;
		boolean closed;

		Sender(String name, Set<String> permissions, InetSocketAddress address, int protocol) {
			this.name = name;
			this.permissions = permissions;
			this.address = address;
			this.protocol = protocol;
		}

		Object as(Class<?> type) {
			return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, this);
		}

		public Object invoke(Object self, Method method, Object[] a) {
			switch (method.getName()) {
				case "getName":
				case "getDisplayName":
				case "toString":
					return name;
				case "hasPermission":
					return permissions == null || permissions.contains(a[0]);
				case "getAddress":
					return address;
				case "getVersion":
					return protocol;
				case "getPendingConnection":
					return as(PendingConnection.class);
				case "sendMessage":
					if (!closed) out.println("[" + name + "] " + text(a[0]));
					return null;
				case "disconnect":
					kick = text(a[0]);
					closed = true;
					return null;
				default:
					// Any other player or connection method, such as getUniqueId or connect,
					// throws here, where BungeeCord answers it.
					throw new UnsupportedOperationException(method.getName());
			}
		}
	}

	private static String text(Object message) {
		if (message instanceof BaseComponent[]) return BaseComponent.toPlainText((BaseComponent[]) message);
		return message instanceof BaseComponent ? BaseComponent.toPlainText((BaseComponent) message) : (String) message;
	}

	/** An object of the interface type whose one method answers with body; the others throw. */
	private static <T> T only(Class<T> type, String name, Function<Object[], Object> body) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (self, method, a) -> {
			if (!method.getName().equals(name)) throw new UnsupportedOperationException(method.getName());
			return body.apply(a);
		}));
	}

	private static <T> T no() {
		throw new UnsupportedOperationException();
	}

	public Logger getLogger() { return logger; }
	public File getPluginsFolder() { return pluginsFolder; }
	public PluginManager getPluginManager() { return pluginManager; }
	public Collection<ProxiedPlayer> getPlayers() { return Collections.unmodifiableCollection(players.values()); }
	public TaskScheduler getScheduler() { return scheduler; }
	public CommandSender getConsole() { return console; }
	/**
	 * Always empty, whatever the configuration, where BungeeCord returns the disabled commands
	 * from its configuration.
	 */
	public Collection<String> getDisabledCommands() { return Collections.emptyList(); }
	public ProxyConfig getConfig() { return config; }
	/**
	 * Only no_permission is translated, to a fixed English text; every other key comes back
	 * unchanged and args are ignored, where BungeeCord formats the message from its translation
	 * bundle.
	 */
	public String getTranslation(String name, Object... args) { return name.equals("no_permission") ? "\u00a7cYou may not run this command." : name; }

	// Not called by the plugin or the PluginManager.
	public String getName() { return no(); }
	public String getVersion() { return no(); }
	public ProxiedPlayer getPlayer(String name) { return no(); }
	public ProxiedPlayer getPlayer(UUID uuid) { return no(); }
	public Map<String, ServerInfo> getServers() { return no(); }
	public ServerInfo getServerInfo(String name) { return no(); }
	public ConfigurationAdapter getConfigurationAdapter() { return no(); }
	public void setConfigurationAdapter(ConfigurationAdapter adapter) { no(); }
	public ReconnectHandler getReconnectHandler() { return no(); }
	public void setReconnectHandler(ReconnectHandler handler) { no(); }
	public void stop() { no(); }
	public void stop(String reason) { no(); }
	public void registerChannel(String channel) { no(); }
	public void unregisterChannel(String channel) { no(); }
	public Collection<String> getChannels() { return no(); }
	public String getGameVersion() { return no(); }
	public int getProtocolVersion() { return no(); }
	public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return no(); }
	public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return no(); }
	public int getOnlineCount() { return no(); }
	public void broadcast(String message) { no(); }
	public void broadcast(BaseComponent... message) { no(); }
	public void broadcast(BaseComponent message) { no(); }
	public Collection<ProxiedPlayer> matchPlayer(String match) { return no(); }
	public Title createTitle() { return no(); }
	public Unsafe unsafe() { return no(); }
}
