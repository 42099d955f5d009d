/*
 * MemberBackend stores this as JSON; is_premium sets premium status 2 on login.
 */
package mobile9.backend.model;

public class Member {
    public int id;
    public String name;
    public String avatar;
    public String cover_img;
    public boolean is_premium;
}
