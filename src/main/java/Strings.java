public class Strings {
	
	public static String[] strings;
	
	static
	{
		// Fixed at 134 entries; every slot starts null.
		strings = new String[134];
	}
}
