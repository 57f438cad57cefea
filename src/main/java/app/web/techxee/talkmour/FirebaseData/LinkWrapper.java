package app.web.techxee.talkmour.FirebaseData;

/**
 * Holds a link and its label, encoded inline as "[link@text]".
 */
public class LinkWrapper {

    public LinkWrapper(String link, String text) {
        this.link = link;
        this.text = text;
    }

    String link, text;
    String encodedString;
    public String getLink() {
        return link;
    }
    public String getName() {
        return text;
    }

    /**
     * Example: link "a.com", text "Site" gives "[a.com@Site]".
     */
    public String encodeString(){
        StringBuilder st = new StringBuilder();
        st.append("[").append(link).append("@").append(text).append("]");
        return st.toString();
    }

    /**
     * Copies every character of the argument from each '[' up to the next ']' inclusive.
     */
    public String decodeString(String str){
        StringBuilder st = new StringBuilder();
        StringBuilder newSb = new StringBuilder();
        char [] arr = str.toCharArray();
        boolean flag = false;
        for(char a:arr){
            if(a=='['&&!flag){
                flag = true;
            }
            if(flag){
                st.append(a);
            }
            if(a==']'&&flag){
                flag = false;
            }
        }
        System.out.println(st);      //[https://abc.def.ghi[.jkl@abc def ghi]]
        // Splitting on any bracket or '@' means links or labels containing these characters break
        // the pairing. The "][" between two links splits once, so no empty piece shifts the pairs.
        String[] linkAndText = st.toString().split("\\]\\[|[\\[\\]@]"); //[ - open bracket ] - close bracket @ - pivot char

        System.out.println(linkAndText.length);

        // Starts at 1 because the leading '[' leaves an empty first element; odd parts are links
        // and even parts are labels.
        for (int i=1;i<linkAndText.length;i++){
            if(i%2!=0)
            {
                newSb.append("<a href=\"").append(linkAndText[i]).append("\">");
            }else{
                newSb.append(linkAndText[i]).append("</a>");
            }
        }

        return newSb.toString(); // <a href="URL">Name of the URL</a>

    }
}
