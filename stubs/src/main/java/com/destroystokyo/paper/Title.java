// Stand-in for Paper's com.destroystokyo.paper.Title: a title and subtitle with stay and fade-out times in ticks.
package com.destroystokyo.paper;

import net.md_5.bungee.api.chat.BaseComponent;

public final class Title {
	private final BaseComponent[] title;
	private final BaseComponent[] subtitle;
	private final int stay;
	private final int fadeOut;

	/**
	 * No fade-in time is kept in this stub; Paper's Title also carries one, 10 ticks by default.
	 */
	private Title(BaseComponent[] title, BaseComponent[] subtitle, int stay, int fadeOut) {
		this.title = title;
		this.subtitle = subtitle;
		this.stay = stay;
		this.fadeOut = fadeOut;
	}

	public static Builder builder() {
		return new Builder();
	}

	public BaseComponent[] getTitle() {
		return title;
	}

	public BaseComponent[] getSubtitle() {
		return subtitle;
	}

	public int getStay() {
		return stay;
	}

	public int getFadeOut() {
		return fadeOut;
	}

	public static final class Builder {
		private BaseComponent[] title = new BaseComponent[0];
		private BaseComponent[] subtitle;
		private int stay = 70;
		private int fadeOut = 20;

		public Builder title(BaseComponent... title) {
			this.title = title;
			return this;
		}

		public Builder subtitle(BaseComponent... subtitle) {
			this.subtitle = subtitle;
			return this;
		}

		public Builder stay(int stay) {
			this.stay = stay;
			return this;
		}

		public Builder fadeOut(int fadeOut) {
			this.fadeOut = fadeOut;
			return this;
		}

		public Title build() {
			return new Title(title, subtitle, stay, fadeOut);
		}
	}
}
