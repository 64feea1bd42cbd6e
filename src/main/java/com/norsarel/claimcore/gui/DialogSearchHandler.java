package com.norsarel.claimcore.gui;

import com.norsarel.claimcore.config.ConfigManager;
import com.norsarel.claimcore.util.TextUtil;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Maneja el diálogo de búsqueda para filtrar jugadores online.
 *
 * <h3>Modos de búsqueda</h3>
 * <ul>
 *   <li>{@code auto} — Dialog API disponible → diálogo nativo de Paper; si no, Bedrock → Floodgate Form; resto → teclado GUI</li>
 *   <li>{@code java-dialog} — Diálogo nativo de Paper; si falla → teclado GUI</li>
 *   <li>{@code floodgate-form} — Formulario vía Floodgate/Geyser; si falla → teclado GUI</li>
 *   <li>{@code gui} — Teclado GUI</li>
 *   <li>{@code chat} — El siguiente mensaje de chat actúa de búsqueda</li>
 * </ul>
 *
 * <p>La sección de Dialog API utiliza {@link java.lang.invoke.MethodHandles} +
 * {@link java.lang.reflect.Proxy} para no depender de la API en tiempo de
 * compilación. Si la API de Dialog no existe, {@link #dialogApiAvailable}
 * queda en {@code false} y los diálogos nativos se omiten sin errores.</p>
 */
public final class DialogSearchHandler {

    private DialogSearchHandler() {
    }

    // ══ Valid mode constants ══
    public static final String MODE_AUTO = "auto";
    public static final String MODE_JAVA_DIALOG = "java-dialog";
    public static final String MODE_FLOODGATE_FORM = "floodgate-form";
    public static final String MODE_GUI = "gui";
    public static final String MODE_CHAT = "chat";
    /**
     * Config values outside this set are reported to the player and then handled as auto.
     */
    private static final java.util.Set<String> VALID_MODES =
            java.util.Set.of(MODE_AUTO, MODE_JAVA_DIALOG, MODE_FLOODGATE_FORM, MODE_GUI, MODE_CHAT);

    // ══ Dialog API — resolved once, cached ══
    private static volatile boolean dialogApiChecked = false;
    /**
     * Written only inside the synchronized resolver and volatile so every thread sees the final
     * result. The handles below are read only after this flag is true.
     */
    private static volatile boolean dialogApiAvailable = false;
    private static java.lang.invoke.MethodHandle dialogTypeButton;
    private static java.lang.invoke.MethodHandle dialogTypeInput;
    private static java.lang.invoke.MethodHandle dialogBodyBuilderConstructor;
    private static java.lang.invoke.MethodHandle dialogBodyBuilderType;
    private static java.lang.invoke.MethodHandle dialogBodyBuilderText;
    private static java.lang.invoke.MethodHandle dialogBodyBuilderInput;
    private static java.lang.invoke.MethodHandle dialogBodyBuilderBuild;
    private static java.lang.invoke.MethodHandle dialogBuilderConstructor;
    private static java.lang.invoke.MethodHandle dialogBuilderTitle;
    private static java.lang.invoke.MethodHandle dialogBuilderBody;
    private static java.lang.invoke.MethodHandle dialogBuilderResponseHandler;
    private static java.lang.invoke.MethodHandle dialogBuilderBuild;
    private static java.lang.invoke.MethodHandle playerOpenDialog;

    /**
     * Returns {@code true} if the player is using Minecraft Bedrock Edition
     * (i.e. they joined through Floodgate/Geyser). Uses
     * {@code FloodgateApi.instance().isFloodgatePlayer()} via reflection.
     */
    public static boolean isBedrockPlayer(Player player) {
        // Any failure, including Floodgate not being installed, counts as a Java player, so
        // callers fall through to the other modes.
        try {
            Class<?> apiClass = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
            Object api = apiClass.getMethod("instance").invoke(null);
            return (Boolean) api.getClass().getMethod("isFloodgatePlayer", UUID.class)
                    .invoke(api, player.getUniqueId());
        } catch (Exception e) {
            return false;
        }
    }

    // ══ Dialog API resolution — lazy, one-shot ══

    private static synchronized void ensureDialogApiResolved() {
        // One-shot: the checked flag is set before any lookup, so a failed resolution is not
        // retried and its result holds for the rest of the run.
        if (dialogApiChecked) return;
        dialogApiChecked = true;
        dialogApiAvailable = false;

        try {
            // publicLookup resolves public members only, and every find call needs the exact
            // return and parameter types, so one signature that does not match disables the whole
            // dialog path.
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();

            // ── Dialog.Type ──
            Class<?> dialogTypeClass = Class.forName("io.papermc.paper.dialog.Dialog$Type");
            dialogTypeButton = lookup.findStatic(dialogTypeClass, "button",
                    MethodType.methodType(dialogTypeClass));
            dialogTypeInput = lookup.findStatic(dialogTypeClass, "input",
                    MethodType.methodType(dialogTypeClass));

            // ── Dialog.Body.Builder ──
            Class<?> dialogBodyClass = Class.forName("io.papermc.paper.dialog.Dialog$Body");
            Class<?> bodyBuilderClass = Class.forName("io.papermc.paper.dialog.Dialog$Body$Builder");
            dialogBodyBuilderConstructor = lookup.findConstructor(bodyBuilderClass,
                    MethodType.methodType(void.class));
            dialogBodyBuilderType = lookup.findVirtual(bodyBuilderClass, "type",
                    MethodType.methodType(bodyBuilderClass, dialogTypeClass));
            dialogBodyBuilderText = lookup.findVirtual(bodyBuilderClass, "text",
                    MethodType.methodType(bodyBuilderClass, String.class));
            dialogBodyBuilderInput = lookup.findVirtual(bodyBuilderClass, "input",
                    MethodType.methodType(bodyBuilderClass, String.class));
            dialogBodyBuilderBuild = lookup.findVirtual(bodyBuilderClass, "build",
                    MethodType.methodType(dialogBodyClass));

            // ── Dialog.Builder ──
            Class<?> dialogBuilderClass = Class.forName("io.papermc.paper.dialog.Dialog$Builder");
            dialogBuilderConstructor = lookup.findConstructor(dialogBuilderClass,
                    MethodType.methodType(void.class));
            dialogBuilderTitle = lookup.findVirtual(dialogBuilderClass, "title",
                    MethodType.methodType(dialogBuilderClass, Component.class));
            dialogBuilderBody = lookup.findVirtual(dialogBuilderClass, "body",
                    MethodType.methodType(dialogBuilderClass, dialogBodyClass));
            dialogBuilderResponseHandler = lookup.findVirtual(dialogBuilderClass, "responseHandler",
                    MethodType.methodType(dialogBuilderClass,
                            Class.forName("io.papermc.paper.dialog.Dialog$ResponseHandler")));
            dialogBuilderBuild = lookup.findVirtual(dialogBuilderClass, "build",
                    MethodType.methodType(Class.forName("io.papermc.paper.dialog.Dialog")));

            // ── Player.openDialog ──
            Class<?> dialogClass = Class.forName("io.papermc.paper.dialog.Dialog");
            playerOpenDialog = lookup.findVirtual(Player.class, "openDialog",
                    MethodType.methodType(void.class, dialogClass));

            // Set only after every handle resolved. A failure at any lookup leaves it false, even
            // though earlier handles are already assigned.
            dialogApiAvailable = true;
            Bukkit.getLogger().info("[ClaimCore] Paper Dialog API detected (MC 1.21.6+).");
        } catch (Throwable e) {
            Bukkit.getLogger().info("[ClaimCore] Paper Dialog API not available "
                    + "(requires Minecraft 1.21.6+ / Paper 1.21.7+). "
                    + "Search will use GUI keyboard or chat input. "
                    + "Reason: " + e.getMessage());
        }
    }

    // ══ Public entry point ══

    /**
     * Opens the search dialog using the configured search mode.
     * Supports: {@code auto}, {@code java-dialog},
     * {@code floodgate-form}, {@code gui} and {@code chat}.
     *
     * <p><b>auto</b> priority:</p>
     * <ol>
     *   <li>Dialog API available → native Paper dialog</li>
     *   <li>Otherwise, Bedrock player → Floodgate Form via Geyser's Cumulus API</li>
     *   <li>Fallback → keyboard GUI</li>
     * </ol>
     */
    public static void openSearchDialog(Player player) {
        String mode = ConfigManager.getInstance().getSearchMode();
        // An unknown mode is echoed back to the player with its value, and the menu proceeds in
        // auto mode.
        if (!VALID_MODES.contains(mode)) {
            player.sendMessage(GUIManager.getInstance().getMessagesConfig()
                    .getPrefixedMessage("search-invalid-mode", "{mode}", mode));
            mode = MODE_AUTO;
        }

        switch (mode) {
            // The inventory is closed before the dialog opens. If opening fails, the GUI keyboard
            // takes over.
            case MODE_JAVA_DIALOG -> {
                player.closeInventory();
                if (!openJavaDialogSearch(player)) {
                    openGuiSearch(player);
                }
            }
            case MODE_FLOODGATE_FORM -> {
                player.closeInventory();
                if (!openBedrockFormSearch(player)) {
                    openGuiSearch(player);
                }
            }
            // This is the only mode that does not close the current inventory first.
            case MODE_GUI -> openGuiSearch(player);
            case MODE_CHAT -> {
                player.closeInventory();
                openChatSearch(player);
            }
            case MODE_AUTO -> {
                ensureDialogApiResolved();
                // In auto mode, Bedrock players get the Floodgate form only when the Dialog API is
                // missing. With the API present, every player gets the Java dialog.
                if (dialogApiAvailable) {
                    player.closeInventory();
                    if (openJavaDialogSearch(player)) return;
                } else if (isBedrockPlayer(player)) {
                    // The inventory is closed only after the form was sent, so a failed send
                    // leaves the menu in place for the GUI fallback.
                    if (openBedrockFormSearch(player)) {
                        player.closeInventory();
                        return;
                    }
                }
                openGuiSearch(player);
            }
            default -> openGuiSearch(player);
        }
    }

    // ══ Modes ══

    /**
     * Opens the native Paper Java Dialog. The player's submitted text fires
     * the response handler, which applies the search filter and reopens the
     * online players menu.
     *
     * @return {@code true} if the dialog was opened; {@code false} if the
     *         Dialog API is unavailable or the dialog could not be built
     */
    private static boolean openJavaDialogSearch(Player player) {
        ensureDialogApiResolved();
        if (!dialogApiAvailable) return false;

        try {
            ConfigManager cm = ConfigManager.getInstance();
            GUIManager gui = GUIManager.getInstance();
            String rawTitle = cm.getJavaDialogTitle();
            String inputLabel = cm.getJavaDialogInputLabel();
            String initialText = cm.getJavaDialogInitialText();

            // Body with INPUT type
            Object bodyBuilder = dialogBodyBuilderConstructor.invoke();
            // Each builder call returns the builder to use next, and the result is reassigned
            // instead of relying on the same instance.
            bodyBuilder = dialogBodyBuilderType.invoke(bodyBuilder, dialogTypeInput.invoke());
            bodyBuilder = dialogBodyBuilderText.invoke(bodyBuilder,
                    TextUtil.colorize(inputLabel));
            // A null initial text from the config becomes an empty input field.
            bodyBuilder = dialogBodyBuilderInput.invoke(bodyBuilder,
                    initialText != null ? initialText : "");
            Object dialogBodyObj = dialogBodyBuilderBuild.invoke(bodyBuilder);

            // Dialog
            Object dialogBuilder = dialogBuilderConstructor.invoke();
            dialogBuilder = dialogBuilderTitle.invoke(dialogBuilder,
                    TextUtil.toComponent(rawTitle));
            dialogBuilder = dialogBuilderBody.invoke(dialogBuilder, dialogBodyObj);

            // Response handler implemented as a proxy of Dialog.ResponseHandler
            Class<?> responseHandlerClass = Class.forName("io.papermc.paper.dialog.Dialog$ResponseHandler");
            // A proxy stands in for Dialog.ResponseHandler because the interface is only known at
            // run time. Every call on it forwards its arguments to handleDialogResponse and
            // returns null.
            Object responseHandler = Proxy.newProxyInstance(
                    responseHandlerClass.getClassLoader(),
                    new Class<?>[]{ responseHandlerClass },
                    (proxy, method, args) -> {
                        handleDialogResponse(player, gui, args);
                        return null;
                    });
            dialogBuilder = dialogBuilderResponseHandler.invoke(dialogBuilder, responseHandler);

            Object dialog = dialogBuilderBuild.invoke(dialogBuilder);
            playerOpenDialog.invoke(player, dialog);
            return true;
        } catch (Throwable e) {
            // Any failure while building or opening returns false so the caller can fall back to
            // the GUI keyboard.
            Bukkit.getLogger().log(Level.WARNING,
                    "[ClaimCore] Dialog API call failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Processes the response from the Java Dialog response handler.
     * Reads the input text from the first argument via {@code getInput()},
     * applies the search filter and reopens the online players menu. If no
     * input can be read, the online players menu is reopened unchanged.
     */
    private static void handleDialogResponse(Player player, GUIManager gui, Object[] proxyArgs) {
        // The response is expected as the first argument. With no argument or a null one, the menu
        // reopens without a new search.
        if (proxyArgs != null && proxyArgs.length >= 1 && proxyArgs[0] != null) {
            Object response = proxyArgs[0];
            try {
                Method getInput = response.getClass().getMethod("getInput");
                Object inputVal = getInput.invoke(response);
                // A null input counts as an empty query and surrounding spaces are removed, so "
                // Ste " searches for "Ste".
                String query = inputVal != null ? inputVal.toString().trim() : "";
                // Run on the main thread
                Bukkit.getScheduler().runTask(Bukkit.getPluginManager().getPlugin("ClaimCore"),
                        () -> gui.applySearchAndReopen(player, query));
                return;
            } catch (Exception e) {
                // No readable input: reopen the menu below
            }
        }

        // Both outcomes run on the main thread, where inventory changes belong. The plugin is
        // looked up by its registered name.
        Bukkit.getScheduler().runTask(Bukkit.getPluginManager().getPlugin("ClaimCore"),
                () -> gui.reopenOnlinePlayersMenu(player));
    }

    /**
     * Opens a Floodgate Form (Cumulus CustomForm) for Bedrock players.
     * The form is built using Geyser's Cumulus API via reflection —
     * {@code GeyserApi.instance().sendForm(uuid, Form)}.
     *
     * @return true if the form was opened; false if Geyser/Cumulus is unavailable
     */
    private static boolean openBedrockFormSearch(Player player) {
        // Returns false on any reflective failure, including Geyser or Cumulus being absent. The
        // form is sent only when every step before it succeeded.
        try {
            ConfigManager cm = ConfigManager.getInstance();
            GUIManager gui = GUIManager.getInstance();
            String title = cm.getFloodgateFormTitle();
            String inputLabel = cm.getFloodgateFormInputLabel();
            String placeholder = cm.getFloodgateFormInputPlaceholder();

            // Build a CustomForm with a single input field via reflection
            Object geyserApi = Class.forName("org.geysermc.geyser.api.GeyserApi")
                    .getMethod("instance").invoke(null);
            // Methods are looked up on each builder's runtime class, since these types are only
            // known when Geyser is present.
            Object builder = Class.forName("org.geysermc.cumulus.form.CustomForm")
                    .getMethod("builder").invoke(null);

            builder = builder.getClass().getMethod("title", String.class)
                    .invoke(builder, title);
            builder = builder.getClass().getMethod("input", String.class, String.class)
                    .invoke(builder, inputLabel, placeholder);

            // Valid result handler
            Object validHandler = Proxy.newProxyInstance(
                    Class.forName("org.geysermc.cumulus.form.ValidFormResponseHandler").getClassLoader(),
                    new Class<?>[]{ Class.forName("org.geysermc.cumulus.form.ValidFormResponseHandler") },
                    (proxy, method, args) -> {
                        // The second argument holds the form response
                        if (args != null && args.length >= 2 && args[1] != null) {
                            Object response = args[1];
                            // Index 0 is the single input added to the form above. A null value
                            // becomes an empty query.
                            String query = (String) response.getClass()
                                    .getMethod("getInput", int.class)
                                    .invoke(response, 0);
                            query = query != null ? query.trim() : "";
                            final String q = query;
                            Bukkit.getScheduler().runTask(
                                    Bukkit.getPluginManager().getPlugin("ClaimCore"),
                                    () -> gui.applySearchAndReopen(player, q));
                        }
                        return null;
                    });

            builder = builder.getClass()
                    .getMethod("validResultHandler",
                            Class.forName("org.geysermc.cumulus.form.ValidFormResponseHandler"))
                    .invoke(builder, validHandler);

            // Closed handler — reopen the online players menu if the player dismisses the form
            Object closedHandler = Proxy.newProxyInstance(
                    Class.forName("org.geysermc.cumulus.form.FormClosedHandler").getClassLoader(),
                    new Class<?>[]{ Class.forName("org.geysermc.cumulus.form.FormClosedHandler") },
                    (proxy, method, args) -> {
                        // Dismissing the form brings back the online players menu with the search
                        // left as it was.
                        Bukkit.getScheduler().runTask(
                                Bukkit.getPluginManager().getPlugin("ClaimCore"),
                                () -> gui.reopenOnlinePlayersMenu(player));
                        return null;
                    });

            builder = builder.getClass()
                    .getMethod("closedHandler",
                            Class.forName("org.geysermc.cumulus.form.FormClosedHandler"))
                    .invoke(builder, closedHandler);

            Object form = builder.getClass().getMethod("build").invoke(builder);

            geyserApi.getClass()
                    .getMethod("sendForm", java.util.UUID.class,
                            Class.forName("org.geysermc.cumulus.form.Form"))
                    .invoke(geyserApi, player.getUniqueId(), form);

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void openGuiSearch(Player player) {
        GUIManager gui = GUIManager.getInstance();
        gui.openSearchDialog(player);
    }

    private static void openChatSearch(Player player) {
        GUIManager gui = GUIManager.getInstance();
        // Marks the player so their next chat message is taken as the query. The prompt and the
        // cancel hint are sent after that.
        gui.setWaitingForChatSearch(player.getUniqueId());
        player.sendMessage(gui.getMessagesConfig().getPrefixedMessage("search-chat-prompt"));
        player.sendMessage(gui.getMessagesConfig().getPrefixedMessage("search-chat-cancel-hint"));
    }
}
