package cn.drarito.framework.vedio.api.v3.request.aaa;

import cn.drarito.framework.vedio.api.v3.ItvContext;

/**
 * Play authorisation of one program, read from the ProgramAuthenticate reply for the current user
 * token.
 */
public class EpgAuthenticateRequest extends ProgramAuthenticate {

    private final String programId;

    public EpgAuthenticateRequest(String programId) {
        super(ItvContext.getToken());
        this.programId = programId;
    }

    /**
     * True when all channels are authorised, or when the program's own entry has Result true.
     * False before a reply and for a program the reply does not list.
     */
    public boolean isAuthPlay() {
        if (Boolean.TRUE.equals(getAuths().get(ALL_CHANNEL_AUTH))) {
            return true;
        }
        Object auth = getAuths().get(programId);
        return auth != null && auth.toString().startsWith("true|");
    }
}
