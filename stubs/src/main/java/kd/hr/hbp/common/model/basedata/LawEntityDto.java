// Stand-in for the HR platform's LawEntityDto: what another module asks createLawEntity for.
package kd.hr.hbp.common.model.basedata;

import java.util.Date;

/**
 * Plain holder of the fields for a new law entity, read through bean getters; description,
 * address, phone and the three dates have no setter here, so they stay null.
 */
public class LawEntityDto {
    private String number;
    private String name;
    private String entityType;
    private String propCtl;
    private String description;
    private boolean syncAddSignCompany;
    private Long adminOrg;
    private String uscid;
    private String companyName;
    private String legalRepresentative;
    private String address;
    private String phone;
    private Date establishmentDate;
    private Date businessStartDate;
    private Date businessEndDate;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getPropCtl() {
        return propCtl;
    }

    public void setPropCtl(String propCtl) {
        this.propCtl = propCtl;
    }

    public String getDescription() {
        return description;
    }

    public boolean isSyncAddSignCompany() {
        return syncAddSignCompany;
    }

    public void setSyncAddSignCompany(boolean syncAddSignCompany) {
        this.syncAddSignCompany = syncAddSignCompany;
    }

    public Long getAdminOrg() {
        return adminOrg;
    }

    public void setAdminOrg(Long adminOrg) {
        this.adminOrg = adminOrg;
    }

    public String getUSCID() {
        return uscid;
    }

    public void setUSCID(String uscid) {
        this.uscid = uscid;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getLegalRepresentative() {
        return legalRepresentative;
    }

    public void setLegalRepresentative(String legalRepresentative) {
        this.legalRepresentative = legalRepresentative;
    }

    public String getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }

    public Date getEstablishmentDate() {
        return establishmentDate;
    }

    public Date getBusinessStartDate() {
        return businessStartDate;
    }

    public Date getBusinessEndDate() {
        return businessEndDate;
    }
}
