/*
 * Parses a fixed JSON literal into an Object1 with Jackson's ObjectMapper and prints the parsed
 * returnString.
 */
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class TTT {
	public static void main(String[] args) throws JsonParseException,
			JsonMappingException, IOException {
		String json = "{\"returnString\":\"ww\"}";
		ObjectMapper mapper = new ObjectMapper();
		// Jackson maps the key through setReturnString; unknown keys throw by default.
		Object1 object1 = mapper.readValue(json,Object1.class);
		System.out.println(object1.getReturnString());
	}
}
