/**
 * Keeps the last ten lines in a fixed array, created on first use with empty strings. Each add
 * shifts older lines toward index 0 and writes the new line at the end. The public adders choose
 * the prefix ("< ", a tab, or "sender: ") and return the stored line.
 */
public final class MessageLog
{
	public String[] messages = null;



	public final void clear()
	{
		messages = null;
	}
	
	
	
	private String addMessage(String text, boolean isInfo, String sender, boolean addTab)
	{
		if (messages == null)
		{
			messages = new String[10];
			
			for (int idx = 0; idx < messages.length; idx++)
			{
				messages[idx] = "";
			}
		}
		
		// The line at index 0 is dropped to make room, so the array never grows.
		for (int idx = 0; idx < messages.length - 1; idx++)
		{
			messages[idx] = messages[idx + 1];
		}
		
		if (isInfo)
		{
			messages[messages.length - 1] = "< " + text;
		}
		else if (addTab)
		{
			messages[messages.length - 1] = "\t" + text;
		}
		else
		{
			messages[messages.length - 1] = sender + ": " + text;			
		}
		
		return messages[messages.length - 1];
	}
	
	
	
	public final String addInfo(String text)
	{
		return addMessage(text, true, null, false);
	}
	
	
	
	public final String addPrefixed(String text, String sender)
	{
		return addMessage(text, false, sender, false);
	}
	
	
	
	public final String addIndented(String text)
	{
		return addMessage(text, false, null, true);
	}
}
