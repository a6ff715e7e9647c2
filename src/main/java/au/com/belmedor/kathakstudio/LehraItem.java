/*
 * A named selectable entry with a flag marking it enabled.
 */
package au.com.belmedor.kathakstudio;

public class LehraItem {
	public String Name;
	public boolean Enabled;

	public LehraItem(String name, boolean enabled){
		Name = name;
		Enabled = enabled;
	}
}
