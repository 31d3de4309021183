public class Hello {

    public static void main(final String[] args) {
        /*@if debug@*/
        System.out.println("debug build");
        /*@end@*/

        /*@if pro@*/
        System.out.println("pro edition");
        /*@else@
        System.out.println("free edition");
          @end@*/
    }
}
