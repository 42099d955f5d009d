/*
 * MemberBackend.refresh passes member to setMember, where null logs the member out.
 */
package mobile9.backend.model;

public class MemberUploadsResponse extends Response {
    public Member member;
}
