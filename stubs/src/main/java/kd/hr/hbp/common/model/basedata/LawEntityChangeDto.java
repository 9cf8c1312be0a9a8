// Stand-in for the HR platform's LawEntityChangeDto: what another module asks changeLawEntity for.
package kd.hr.hbp.common.model.basedata;

/**
 * Carries law entity fields plus its id, change note and cancellation flag.
 */
public class LawEntityChangeDto extends LawEntityDto {
    private Long lawEntityId;
    private String changeDesc;
    private boolean cancellation;

    public Long getLawEntityId() {
        return lawEntityId;
    }

    public void setLawEntityId(Long lawEntityId) {
        this.lawEntityId = lawEntityId;
    }

    public String getChangeDesc() {
        return changeDesc;
    }

    public void setChangeDesc(String changeDesc) {
        this.changeDesc = changeDesc;
    }

    public boolean isCancellation() {
        return cancellation;
    }

    public void setCancellation(boolean cancellation) {
        this.cancellation = cancellation;
    }
}
