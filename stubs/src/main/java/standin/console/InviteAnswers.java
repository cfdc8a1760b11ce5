// Stand-in for the GarnoTia side a console line answers (invite acceptance, guardian verification); the GarnoTia API stand-in provides it.
package standin.console;

public interface InviteAnswers {
	boolean acceptInvite(String playerName, String guildMemberId, String ageGroup);

	boolean answerVerification(String playerName, boolean approved);
}
