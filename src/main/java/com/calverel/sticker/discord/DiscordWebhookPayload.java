package com.calverel.sticker.discord;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One Discord webhook post. {@link #toJson()} is the request body, or the payload_json part of a
 * multipart post when a file is attached. Unset fields are left out of the JSON; the target URL
 * and the attachment are delivery details and are never serialized.
 */
public class DiscordWebhookPayload {

    private static final Gson GSON = new Gson();

    private String username;
    @SerializedName("avatar_url")
    private String avatarUrl;
    private String content;
    private List<Embed> embeds;

    private transient String targetUrl;
    private transient File attachedFile;
    private transient String attachedFileName;

    public void setUsername(String username) { this.username = username; }

    public void setAvatarUrl(String avatarUrl) { this.avatarUrl = avatarUrl; }

    public void setContent(String content) { this.content = content; }

    public void addEmbed(Embed embed) {
        if (embeds == null) embeds = new ArrayList<>();
        embeds.add(embed);
    }

    public String getTargetUrl() { return targetUrl; }

    public void setTargetUrl(String targetUrl) { this.targetUrl = targetUrl; }

    public void setFileAttachment(File file, String fileName) {
        this.attachedFile = file;
        this.attachedFileName = fileName;
    }

    public File getAttachedFile() { return attachedFile; }

    public String getAttachedFileName() { return attachedFileName; }

    public String toJson() {
        return GSON.toJson(this);
    }

    /** A Discord embed; only the parts the webhook manager fills. */
    public static class Embed {
        private String title;
        private String description;
        private Integer color;
        private Author author;
        private Footer footer;
        private String timestamp;
        private Url image;
        private Url thumbnail;

        public void setTitle(String title) { this.title = title; }

        public void setDescription(String description) { this.description = description; }

        public void setColor(int color) { this.color = color; }

        public void setAuthor(String name, String iconUrl) { this.author = new Author(name, iconUrl); }

        public void setFooter(String text, String iconUrl) { this.footer = new Footer(text, iconUrl); }

        /** Null while no footer is set. */
        public String getFooterText() { return footer != null ? footer.text : null; }

        public void setThumbnail(String url) { this.thumbnail = new Url(url); }

        public void setImageUrl(String url) { this.image = new Url(url); }

        public void setTimestamp(String iso) { this.timestamp = iso; }
    }

    private static class Author {
        private final String name;
        @SerializedName("icon_url")
        private final String iconUrl;

        Author(String name, String iconUrl) {
            this.name = name;
            this.iconUrl = emptyToNull(iconUrl);
        }
    }

    private static class Footer {
        private final String text;
        @SerializedName("icon_url")
        private final String iconUrl;

        Footer(String text, String iconUrl) {
            this.text = text;
            this.iconUrl = emptyToNull(iconUrl);
        }
    }

    private static class Url {
        private final String url;

        Url(String url) { this.url = url; }
    }

    private static String emptyToNull(String value) {
        // Discord rejects an empty icon_url, so an unset icon is left out.
        return value == null || value.isEmpty() ? null : value;
    }
}
