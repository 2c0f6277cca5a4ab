import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class TTT {
	public static void main(String[] args) throws JsonParseException,
			JsonMappingException, IOException {
		String t = "{\"returnString\":\"ww\"}";
		ObjectMapper map = new ObjectMapper();
		Object1 o1 = map.readValue(t,Object1.class);
		System.out.println(o1.getReturnString());
	}
}
