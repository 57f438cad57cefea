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
        StringBuilder bracketed = new StringBuilder();
        StringBuilder html = new StringBuilder();
        char [] arr = str.toCharArray();
        boolean inBrackets = false;
        for(char a:arr){
            if(a=='['&&!inBrackets){
                inBrackets = true;
            }
            if(inBrackets){
                bracketed.append(a);
            }
            if(a==']'&&inBrackets){
                inBrackets = false;
            }
        }
        System.out.println(bracketed);      //[https://abc.def.ghi[.jkl@abc def ghi]]
        // Splitting on any bracket or '@' means links or labels containing these characters break
        // the pairing. The "][" between two links splits once, so no empty piece shifts the pairs.
        String[] linkAndText = bracketed.toString().split("\\]\\[|[\\[\\]@]"); //[ - open bracket ] - close bracket @ - pivot char

        System.out.println(linkAndText.length);

        // Starts at 1 because the leading '[' leaves an empty first element; odd parts are links
        // and even parts are labels.
        for (int i=1;i<linkAndText.length;i++){
            if(i%2!=0)
            {
                html.append("<a href=\"").append(linkAndText[i]).append("\">");
            }else{
                html.append(linkAndText[i]).append("</a>");
            }
        }

        return html.toString(); // <a href="URL">Name of the URL</a>

    }
}
