/*
 * Callback interface declaring three no-argument notification methods.
 */
package unnamed;

public interface Listener {

	public void onFirst();
	
	public void onSecond();
	
	public void onThird();
}
