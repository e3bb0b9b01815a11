/*
 * An immutable description of one study input, fixed in the constructor.
 */
package input;

/** A study input the user sets: its key, an optional second name and its default value. */
public class CustomInput
{
  private final String key;
  private final String alias;
  /**
   * Typed as Object, so the default has whatever type the caller passed, and nothing ties it to
   * the key.
   */
  private final Object defaultValue;

  public CustomInput(String key, String alias, Object defaultValue)
  {
    this.key = key;
    this.alias = alias;
    this.defaultValue = defaultValue;
  }

  public String getKey() { return key; }
  public String getAlias() { return alias; }
  public Object getDefaultValue() { return defaultValue; }
}
