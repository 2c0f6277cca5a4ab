/**
 * Holds one string property, read and written through its getter and setter.
 */
public class Object1 {
	private String ReturnString;
	public String getReturnString() {
		return ReturnString;
	}

	public void setReturnString(String returnString) {
		ReturnString = returnString;
	}
}
