/*
 * Supplies fixed English UI strings from one eagerly created instance. Each method returns a
 * constant, so changing a text means changing its method.
 */
package com.beldelin.sns.channel.facebook;

/**
 * 界面文字（英文）
 */
public class BeldelinSnsLang {

	private static final BeldelinSnsLang instance = new BeldelinSnsLang();

	public static BeldelinSnsLang getInstance() {
		return instance;
	}

	public String giveGiftButton() {
		return "Give";
	}

	public String sendRequestButton() {
		return "Send";
	}

	public String inviteFriendsButton() {
		return "Invite Friends";
	}

	public String backToGameButton() {
		return "Back to Game";
	}

	public String friendCircleTitle() {
		// The newline breaks the title over two lines; the title test reads the friends-circle
		// title as "Friends Circle".
		return "Friends\nCircle";
	}

	public String friendRequestTitle() {
		return "Invite\nFriends";
	}

	public String loadingMsg() {
		return "Loading...";
	}

	public String checkYourConnection() {
		// The test expects this toast when the server answers with an unusable empty JSON object.
		return "Please check your connection.";
	}

	public String httpError() {
		return "The request failed. Please try again.";
	}

	public String fbRequestErrorMsg() {
		return "The gift could not be sent.";
	}

	public String fbRequestSuccessMsg() {
		return "Your gift has been sent!";
	}

	public String requestSendSuccess() {
		return "Your invitation has been sent!";
	}

	public String selectFriendsMsg() {
		return "Please select friends to invite.";
	}

	public String inviteFriendsMessage() {
		return "You can invite at most 30 friends at a time.";
	}
}
