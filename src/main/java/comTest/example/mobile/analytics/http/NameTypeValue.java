package comTest.example.mobile.analytics.http;

/**
 * One parameter of an Action: its name, value and type name.
 */
public class NameTypeValue {
	private String name;
	private String value;
	private String type;

	public NameTypeValue(String name, String value, String type) {
		this.name = name;
		this.value = value;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getType() {
		return type;
	}
}
