// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.authn;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BPasswordStrength;

import com.tridium.user.BGlobalPasswordConfiguration;

/** A scheme in which users sign in with a password kept by the station. */
public abstract class BPasswordAuthenticationScheme
  extends BAuthenticationScheme
{
  public static final Property globalPasswordConfiguration = newProperty(0, new BGlobalPasswordConfiguration(), null);
  public BGlobalPasswordConfiguration getGlobalPasswordConfiguration() { return (BGlobalPasswordConfiguration)get(globalPasswordConfiguration); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPasswordAuthenticationScheme.class);

  /** Throws an Exception naming the first rule of the password strength the password breaks. */
  public void checkPassword(String password)
    throws Exception
  {
    BPasswordStrength s = getGlobalPasswordConfiguration().getPasswordStrength();
    if (password == null) throw new Exception("password is missing");
    int lower = 0, upper = 0, digits = 0, special = 0;
    for (char c : password.toCharArray())
    {
      if (Character.isLowerCase(c)) lower++;
      else if (Character.isUpperCase(c)) upper++;
      else if (Character.isDigit(c)) digits++;
      else special++;
    }
    if (password.length() < s.getMinimumLength()) throw new Exception("password shorter than " + s.getMinimumLength());
    if (lower < s.getMinimumLowerCase()) throw new Exception("password needs " + s.getMinimumLowerCase() + " lower case letters");
    if (upper < s.getMinimumUpperCase()) throw new Exception("password needs " + s.getMinimumUpperCase() + " upper case letters");
    if (digits < s.getMinimumDigits()) throw new Exception("password needs " + s.getMinimumDigits() + " digits");
    if (special < s.getMinimumSpecial()) throw new Exception("password needs " + s.getMinimumSpecial() + " special characters");
  }
}
