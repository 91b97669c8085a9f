/*
 * Turns Chinese text into pinyin through a new HanYu per call, either whole or as initials.
 */
package air.mobi.xy3d.comics.util;

public class Chinese2PY
{
  public static String chinese2py(String cn)
  {
    HanYu hanyu=new HanYu();
    return hanyu.getStringPinYin(cn);
  }
  
  public static String chinese2pyhead(String cn)
  {
    HanYu hanyu=new HanYu();
    String py="";
    for(int i=0;i<cn.length();i++)
    {
      String t=hanyu.getCharacterPinYin(cn.charAt(i));
      // Characters without pinyin are skipped.
      if(t!=null)
        py+=t.charAt(0);
    }
    return py;
  }
}
