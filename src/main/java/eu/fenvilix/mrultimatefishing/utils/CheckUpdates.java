/*
 * Compares the running version, fixed in the code as "1.0.8", with a version string fetched over
 * HTTP, and reports the result on the console. Players who hold mrultimatefishing.getupdate are
 * told about a newer release when they join. checkForUpdates is the only code that changes
 * latestVersion and updateType, so it must run before join messages can appear. When a different
 * version is found, it also fetches an update-type number that chooses the wording of the player
 * message. The join handler schedules work on the plugin, so it needs the constructor that takes
 * one.
 */
package eu.fenvilix.mrultimatefishing.utils;

import eu.fenvilix.mrlibcore.utils.MrLibColors;
import eu.fenvilix.mrultimatefishing.MrUltimateFishing;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class CheckUpdates implements Listener {
	
	/**
	 * Stays null when the no-argument constructor is used. The join handler passes it to the
	 * scheduler.
	 */
	private MrUltimateFishing plugin;
	/**
	 * Starts equal to the running version, so players are told nothing until a check stores a
	 * different remote string.
	 */
	private String latestVersion = "1.0.8";
	/**
	 * Values 11, 21 and 31 also have their own messages in getUpdateMessage. Every other value
	 * gets the generic text.
	 */
	private int updateType = 0; // 0 = no update, 1 = normal update, 2 = critical repair, 3 = added features
	
	// Constructor that takes the main plugin as a parameter
	public CheckUpdates(MrUltimateFishing plugin) {
		this.plugin = plugin;
	}
	
	// Default constructor
	public CheckUpdates() {
	}
	
	/**
	 * Prints a startup banner to the console and changes no state.
	 */
	public void EnableMessage() {
		Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize("{#FB0000}"));
		Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize("&8[&aMrUltimateFishing&8] &a&l::::    ::::  :::    ::: ::::::::::"));
		Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize("&8[&aMrUltimateFishing&8] &a&l+:+:+: :+:+:+ :+:    :+: :+:       "));
		Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize("&8[&aMrUltimateFishing&8] &a&l+:+ +:+:+ +:+ +:+    +:+ +:+       "));
		Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize("&8[&aMrUltimateFishing&8] &a&l+#+  +:+  +#+ +#+    +:+ :#::+::#  "));
		Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize("&8[&aMrUltimateFishing&8] &a&l+#+       +#+ +#+    +#+ +#+       "));
		Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize("&8[&aMrUltimateFishing&8] &a&l#+#       #+# #+#    #+# #+#       "));
		Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize("&8[&aMrUltimateFishing&8] &a&l###       ###  ########  ###       "));
		Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize("&8[&aMrUltimateFishing&8] &a&l"));
		Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize("&8[&aMrUltimateFishing&8] &aPlugin has ben succesfully loaded!"));
		Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize("{#FB0000}"));
	}
	
	/**
	 * Runs the HTTP requests on the calling thread, which waits for each response.
	 */
	public void checkForUpdates() {
		try {
			URL url = new URL("https://updates.example/Plugins/MrUltimateFishing/MrUltimateFishing.version");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.connect();
			
			int responseCode = conn.getResponseCode();
			
			// Only status 200 is handled. Any other code prints a failure line and leaves
			// latestVersion and updateType unchanged.
			if (responseCode == 200) {
				InputStream inputStream = conn.getInputStream();
				Scanner scanner = new Scanner(inputStream);
				// Only the first line is read. An empty body makes nextLine throw
				// NoSuchElementException, which is handled like an IOException.
				String remoteVersion = scanner.nextLine();
				scanner.close();
				inputStream.close();
				
				// This is a string-inequality test, not an ordering. For example, a remote "1.0.7"
				// is also reported as a new version.
				if (!remoteVersion.equals("1.0.8")) {
					latestVersion = remoteVersion;
					
					// Check type
					try {
						URL typeUrl = new URL("https://updates.example/Plugins/MrUltimateFishing/MrUltimateFishing.type");
						HttpURLConnection typeConn = (HttpURLConnection) typeUrl.openConnection();
						typeConn.setRequestMethod("GET");
						typeConn.connect();
						
						int typeResponseCode = typeConn.getResponseCode();
						if (typeResponseCode == 200) {
							InputStream typeInputStream = typeConn.getInputStream();
							Scanner typeScanner = new Scanner(typeInputStream);
							// A type body with no line leaves updateType at its earlier value,
							// which is 0 on a first check and gives the generic message.
							if (typeScanner.hasNextLine()) {
								String typeLine = typeScanner.nextLine().trim();
								try {
									// A body of " 2 " trims to "2" and selects the critical-repair
									// message. A body of "abc" fails to parse and falls back to 1.
									updateType = Integer.parseInt(typeLine);
								} catch (NumberFormatException e) {
									updateType = 1; // Default to NORMAL
								}
							}
							typeScanner.close();
							typeInputStream.close();
						}
						// A non-200 type response skips parsing, so updateType keeps its earlier
						// value rather than becoming 1.
						typeConn.disconnect();
					} catch (IOException e) {
						// Only an IOException on the type request forces NORMAL. A failure of the
						// version request itself is caught by the outer handler.
						updateType = 1; // Default to NORMAL on error
					}
					
					Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize(""));
					Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize("&8[&aMrUltimateFishing&8] &aYou are using version 1.0.8! New version " + remoteVersion + " available at:"));
					Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize("&8[&aMrUltimateFishing&8] &ahttps://modrinth.com/plugin/mrultimatefishing"));
					Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize(""));

				} else {
					Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize(""));
					Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize("&8[&aMrUltimateFishing&8] &aYou are running the latest version of the plugin."));
					Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize(""));
				}
			} else {
				Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize("&8[&cMrUltimateFishing&8] &cFailed to retrieve update information."));
			}
			
			conn.disconnect();
		} catch (IOException | NoSuchElementException e) {
			// Errors are only printed as a stack trace. The fields keep whatever values they
			// already had.
			e.printStackTrace();
		}
	}
	
	public void sendUpdateInfoToPlayer(Player player) {
		if (player.hasPermission("mrultimatefishing.getupdate")) {
			// Skipped while latestVersion still equals the running version, for example when no
			// check has succeeded yet.
			if (!latestVersion.equals("1.0.8")) {
				String message = getUpdateMessage();
				
				if (message != null && !message.isEmpty()) {
					player.sendMessage(MrLibColors.colorize("&8[&aMrUltimateFishing&8] &c" + message));
				}
			}
		}
	}
	
	private String getUpdateMessage() {
		
		// Maps updateType to message text. For example, 21 gives the critical-repair-plus-features
		// text, while 0 or 4 falls to the default.
		switch (updateType) {
			case 1:
				return "Normal Update please download new version on https://modrinth.com/plugin/mrultimatefishing";
			case 2:
				return "Critic Repair please download new version on https://modrinth.com/plugin/mrultimatefishing";
			case 3:
				return "Added Features please download new version on https://modrinth.com/plugin/mrultimatefishing";
			case 11:
				return "Normal Update & Small Fixes please download new version on https://modrinth.com/plugin/mrultimatefishing";
			case 21:
				return "Critic Repair & Added Features please download new version on https://modrinth.com/plugin/mrultimatefishing";
			case 31:
				return "Added Features & Small Fixes please download new version on https://modrinth.com/plugin/mrultimatefishing";
			default:
				return "New version available please download new version on https://modrinth.com/plugin/mrultimatefishing";
		}	}
	
	/**
	 * Bukkit calls this handler only after this object has been registered as a listener.
	 */
	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent event) {
		// Delay 2 seconds (40 ticks) before notifying the player
		Bukkit.getScheduler().runTaskLater(plugin, () -> {
			// Runs on the server thread after the delay. The permission and version checks happen
			// at that time, not at the moment of joining.
			sendUpdateInfoToPlayer(event.getPlayer());
		}, 40L);
	}
	
	/**
	 * Builds an instance without a plugin and runs one update check.
	 */
	public static void main(String[] args) {
		CheckUpdates updater = new CheckUpdates();
		updater.checkForUpdates();
	}
}
