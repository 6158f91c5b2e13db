/*
 * Stand-in for ShareSDK's one-key share (not served by any registry).
 * It keeps what the app sets; show() hands the title, the text, the URL and the image URL to
 * Android's own share sheet, as no share platform is reachable here.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class OnekeyShare {
	private String title;
	private String titleUrl;
	private String url;
	private String text;
	private String imageUrl;
	private String comment;
	private String platform;
	private boolean silent;
	private boolean dialogMode;
	private boolean disableSSO;
	private OnekeyShareTheme theme;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleUrl(String titleUrl) {
		this.titleUrl = titleUrl;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	public void setTheme(OnekeyShareTheme theme) {
		this.theme = theme;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setDialogMode() {
		this.dialogMode = true;
	}

	public void disableSSOWhenAuthorize() {
		this.disableSSO = true;
	}

	/**
	 * The platform, silent, theme, dialog, SSO and comment settings are kept but never read here;
	 * the real share panel acts on them.
	 */
	public void show(Context context) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, title);
		String body = text;
		String link = url != null ? url : titleUrl;
		if (body == null || (link != null && !body.contains(link))) {
			body = body == null ? link : body + " " + link;
		}
		send.putExtra(Intent.EXTRA_TEXT, body);
		if (imageUrl != null) {
			send.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUrl));
		}
		Intent chooser = Intent.createChooser(send, title);
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}
}
