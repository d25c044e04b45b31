[playlist]
NumberOfEntries=2
File1={base}/files/remote.mp3
Title1=Stub Disco Band - Stub Remote Song
Length1=3
File2={base}/files/remote2.mp3
Title2=Stub Disco Band - Stub Second Song
Length2=3
Version=2
