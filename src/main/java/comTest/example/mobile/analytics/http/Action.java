package comTest.example.mobile.analytics.http;

import java.util.List;

/**
 * One action of an EventService SaveRequest: a name and its parameters.
 */
public class Action {
	private String name;
	private List<NameTypeValue> parameters;

	public Action(String name, List<NameTypeValue> parameters) {
		this.name = name;
		this.parameters = parameters;
	}

	public String getName() {
		return name;
	}

	public List<NameTypeValue> getParameters() {
		return parameters;
	}
}
