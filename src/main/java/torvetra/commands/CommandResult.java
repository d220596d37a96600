package torvetra.commands;

import org.json.simple.JSONObject;

/**
 * Outcome of a command: ok or not, and the message sent back to the client.
 */
public class CommandResult {
	private final boolean ok;
	private final String msg;

	public CommandResult(boolean ok, String msg) {
		this.ok = ok;
		this.msg = msg;
	}

	public boolean isOk() {
		return ok;
	}

	public String getMsg() {
		return msg;
	}

	@SuppressWarnings("unchecked")
	public String toJson() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("ok", ok);
		jsonObject.put("msg", msg);
		return jsonObject.toString();
	}

	/**
	 * The message, so results joined by string concatenation show their text.
	 */
	@Override
	public String toString() {
		return msg;
	}
}
