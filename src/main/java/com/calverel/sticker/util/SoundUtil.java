package com.calverel.sticker.util;

import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Version-safe Sound utility wrapper.
 * Resolves Bukkit {@link Sound} enum constants or namespaced sound keys dynamically to cope
 * with sound names that differ between versions.
 */
public final class SoundUtil {

    private SoundUtil() {}

    /**
     * Plays a sound with fallback resolution across multiple version names.
     *
     * @param player           The player to play the sound for.
     * @param loc              The location/origin of the sound.
     * @param volume           The volume of the sound (0.0 to 1.0+).
     * @param pitch            The pitch of the sound (0.5 to 2.0).
     * @param soundCandidates  List of candidate names (e.g. "BLOCK_CHEST_OPEN", "CHEST_OPEN").
     */
    public static void playSound(@Nullable Player player, @Nullable Location loc, float volume, float pitch, @NotNull String... soundCandidates) {
        if (player == null) return;
        
        // A null location falls back to the player's own position.
        Location targetLoc = (loc != null) ? loc : player.getLocation();
        
        // Candidates are tried in order and the first one that plays wins. If the array is empty,
        // nothing is played.
        for (String candidate : soundCandidates) {
            if (candidate == null || candidate.isEmpty()) continue;
            
            // 1) Try to find it inside the Bukkit Sound enum
            try {
                // The name is uppercased so lowercase input still matches enum constants. An
                // unknown name throws and falls through to the key form.
                Sound sound = Sound.valueOf(candidate.toUpperCase(Locale.ROOT));
                player.playSound(targetLoc, sound, volume, pitch);
                return;
            } catch (Throwable ignored) {
                // Continue to next step
            }
            
            // 2) Try to play it as a dotted sound key string. An unknown key plays silently without
            // throwing, so an enum-style name is only played this way when it is the last candidate.
            try {
                if (!candidate.contains(".") && !candidate.equals(soundCandidates[soundCandidates.length - 1])) continue;
                // An enum-style name has its underscores turned into dots ("BLOCK_CHEST_OPEN"
                // becomes "block.chest.open"); a key that already has dots, such as the config's
                // "block.note_block.chime", is kept as written.
                String rawName = candidate.contains(".") ? candidate.toLowerCase(Locale.ROOT)
                        : candidate.toLowerCase(Locale.ROOT).replace('_', '.');
                player.playSound(targetLoc, rawName, volume, pitch);
                // Returns after the first call that doesn't throw.
                return;
            } catch (Throwable ignored) {
                // Continue to next candidate
            }
        }
    }

    /**
     * Plays a sound at the player's location with fallback resolution.
     *
     * @param player           The player to play the sound for.
     * @param volume           The volume of the sound.
     * @param pitch            The pitch of the sound.
     * @param soundCandidates  List of candidate names.
     */
    public static void playSound(@Nullable Player player, float volume, float pitch, @NotNull String... soundCandidates) {
        if (player == null) return;
        playSound(player, player.getLocation(), volume, pitch, soundCandidates);
    }

    // --- Convenient sound profiles ---

    public static void playButtonClick(@Nullable Player player) {
        // Each profile lists the newer enum name first, then older names as fallbacks.
        playSound(player, 0.8f, 1.2f, "UI_BUTTON_CLICK", "CLICK");
    }

    public static void playButtonNavClick(@Nullable Player player, float pitch) {
        playSound(player, 0.6f, pitch, "UI_BUTTON_CLICK", "CLICK");
    }

    public static void playLevelUp(@Nullable Player player) {
        playSound(player, 1.0f, 1.5f, "ENTITY_PLAYER_LEVELUP", "LEVEL_UP");
    }

    public static void playExpPickup(@Nullable Player player, float pitch) {
        playSound(player, 0.8f, pitch, "ENTITY_EXPERIENCE_ORB_PICKUP", "ORB_PICKUP");
    }

    public static void playNoteChime(@Nullable Player player, float volume, float pitch) {
        playSound(player, volume, pitch, "BLOCK_NOTE_BLOCK_CHIME", "BLOCK_NOTE_CHIME", "NOTE_CHIME");
    }

    public static void playNoteBass(@Nullable Player player, float volume, float pitch) {
        playSound(player, volume, pitch, "BLOCK_NOTE_BLOCK_BASS", "BLOCK_NOTE_BASS", "NOTE_BASS");
    }

    public static void playChestOpen(@Nullable Player player) {
        playSound(player, 0.7f, 1.2f, "BLOCK_CHEST_OPEN", "CHEST_OPEN");
    }

    public static void playChestLocked(@Nullable Player player) {
        // Later candidates are different sounds, so servers lacking the locked-chest sound still
        // give audible feedback.
        playSound(player, 1.0f, 0.5f, "BLOCK_CHEST_LOCKED", "CHEST_CLOSE", "BLOCK_NOTE_BLOCK_BASS", "BLOCK_NOTE_BASS");
    }

    public static void playPageTurn(@Nullable Player player) {
        playSound(player, 0.8f, 1.2f, "ITEM_BOOK_PAGE_TURN", "UI_BUTTON_CLICK", "CLICK");
    }

    public static void playSpyglassOrSearch(@Nullable Player player) {
        playSound(player, 1.0f, 1.2f, "ITEM_SPYGLASS_USE", "ENTITY_EXPERIENCE_ORB_PICKUP", "ORB_PICKUP");
    }

    public static void playSuccessChallenge(@Nullable Player player) {
        playSound(player, 1.0f, 1.2f, "UI_TOAST_CHALLENGE_COMPLETE", "ENTITY_PLAYER_LEVELUP", "LEVEL_UP");
    }

    public static void playAnvilUse(@Nullable Player player) {
        playSound(player, 0.8f, 1.2f, "BLOCK_ANVIL_USE", "ANVIL_USE");
    }

    public static void playAnvilUse(@Nullable Player player, float volume, float pitch) {
        playSound(player, volume, pitch, "BLOCK_ANVIL_USE", "ANVIL_USE");
    }

    public static void playItemPickup(@Nullable Player player) {
        playSound(player, 0.8f, 1.5f, "ENTITY_ITEM_PICKUP", "ITEM_PICKUP");
    }

    public static void playLightningThunder(@Nullable Player player) {
        // Three naming generations of the thunder sound, newest first.
        playSound(player, 0.5f, 1.5f, "ENTITY_LIGHTNING_BOLT_THUNDER", "ENTITY_LIGHTNING_THUNDER", "AMBIENCE_THUNDER");
    }

    public static void playBeaconActivate(@Nullable Player player) {
        playSound(player, 1.0f, 1.2f, "BLOCK_BEACON_ACTIVATE");
    }
}
